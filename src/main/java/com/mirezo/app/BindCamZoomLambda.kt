package com.mirezo.app
