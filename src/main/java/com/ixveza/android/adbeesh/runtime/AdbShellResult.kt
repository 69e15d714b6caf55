/*
 * Holds one shell command's exit code and output; success means exit code zero.
 */
package com.ixveza.android.adbeesh.runtime

data class AdbShellResult(
    val exitCode: Int,
    val output: String,
    val error: String? = null,
) {
    val isSuccess: Boolean
        get() = exitCode == 0
}
