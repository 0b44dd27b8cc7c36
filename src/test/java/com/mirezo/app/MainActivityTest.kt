package com.mirezo.app

import android.content.Context
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private fun web(a: MainActivity) = (a.findViewById<android.view.View>(android.R.id.content) as android.view.ViewGroup).getChildAt(0) as WebView

    @Test fun opensTheUiOfTheSavedServer() {
        RuntimeEnvironment.getApplication().getSharedPreferences("zr", Context.MODE_PRIVATE)
            .edit().putString("server", "zona.example").commit()
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("https://zona.example/ui/", shadowOf(web(a)).lastLoadedUrl)
    }
}
