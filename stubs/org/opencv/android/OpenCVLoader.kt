// Stand-in: el OpenCVLoader de Android sobre OpenCV de escritorio (org.openpnp:opencv).
package org.opencv.android

object OpenCVLoader {
    // Carga las nativas que trae openpnp para esta máquina (Linux x86_64 / ARMv8).
    @JvmStatic fun initLocal(): Boolean = try { nu.pattern.OpenCV.loadLocally(); true } catch (_: Throwable) { false }
}
