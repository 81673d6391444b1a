/*
 * Locates a fixed log file in the app's external documents directory and deletes it on request.
 */
package com.normetia.viewranger.navigation

import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.os.Environment

import java.io.File

class DebugUtils(private val mContext: Context) {

    private val FILE_NAME = "VRLogs.txt"

    /**
     * Creates the directory and an empty file if either is missing, so clearFile may create the
     * file just before deleting it.
     */
    private val logFileForLabel: File?
        @TargetApi(Build.VERSION_CODES.KITKAT)
        get() {
            val dir = File(mContext.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "VRLOG")
            // mkdir creates only this one directory level.
            dir.mkdir()
            val file = File(dir, FILE_NAME)

            if (!file.exists()) {
                file.createNewFile()
            }
            return file
        }

    fun clearFile() {
        val logFile = logFileForLabel
        if (logFile != null && logFile.exists()) {
            logFile.delete()
        }
    }

    companion object {
        fun newInstance(context: Context): DebugUtils {
            return DebugUtils(context)
        }
    }
}
