/*
 * Relocates the app's data folder from a forbidden location on the primary storage root into
 * "viewrangermoved" under the app's external files directory. It can do this with a single rename
 * (doIt) or with a verified copy (doItCopy / doItCopyBlocking), and it can later move the leftover
 * map folders into the main maps folder on a background thread (doItMoveRemaining). Both
 * relocation paths first read the forbidden folder's id and look for the VRAppFolder in the
 * manager's list with that uid. They return RESULT_NOTHING_TO_DO when there is no such folder or
 * when the target already has an id. Each failure fills the error fields of this instance, which
 * getErrorDetailsMessage then turns into text. Read those fields on the same instance that ran the
 * failing operation.
 */
package com.normetia.viewranger.storage

import android.content.Context
import android.os.Build
import com.normetia.viewranger.android.R
import com.normetia.viewranger.android.VRApplication
import com.normetia.viewranger.ui.utils.VRSchedulers
import java.io.File
import java.io.IOException
import org.apache.commons.io.FileUtils
import rx.Observable

/**
 * A new instance starts with all error fields null. The fields keep whatever the last failing step
 * wrote, so reuse an instance only if stale details are acceptable.
 */
class MoveFolder {
    /**
     * Written by most failure branches, and also by hasEnoughSpace even when the check passes.
     */
    private var errorDetails: String? = null
    /**
     * Set only when the rename path catches an exception. getErrorDetailsMessage prints each of
     * its frames.
     */
    private var errorStack: Array<StackTraceElement>? = null
    var errorMessage: String? = null
    /**
     * Set by the catch blocks of both the rename and the copy path. Callers can read it but not
     * replace it.
     */
    var errorException: Throwable? = null
        private set

    /**
     * java.io.File(dir, name) resolves a leading slash under dir, so all five entries are relative
     * to the source folder. The SQLite -shm and -wal companions are listed with the database so
     * that changes still held in the write-ahead log travel with it.
     */
    private val toCopy = arrayOf(
        "ViewrangerObjects.db",
        "ViewrangerObjects.db-shm",
        "ViewrangerObjects.db-wal",
        "/Tracks",
        "/config"
    )

    fun setErrorDetails(errorDetails: String?) {
        this.errorDetails = errorDetails
    }

    /**
     * Runs only the rename strategy, synchronously, on the calling thread.
     */
    fun doIt(context: Context): Int {
        return doItMove(context)
    }

    private fun doItMove(context: Context): Int {
        println("flotest: movetest: starting...")

        // Below API level 29 the method never touches the file system.
        if (Build.VERSION.SDK_INT < 29) {
            return RESULT_NOTHING_TO_DO
        }

        val instance = VRAppFolderManager.getInstance(context)
        val all = instance.all

        val forbiddenPath = VRAppFolderManager.getForbiddenFolderOnPrimaryStorageRoot()
        val forbiddenId = VRAppFolder.getIdFromPath(forbiddenPath)
        println("flotest: movetest: forbidden path: $forbiddenPath; id: $forbiddenId")

        if (forbiddenId == null) {
            println("flotest: movetest: there is no forbidden folder. good.")
            return RESULT_NOTHING_TO_DO
        }

        var vrFolder: VRAppFolder? = null

        // Scans the whole list without breaking, so if several folders share the uid, the last one
        // wins.
        for (folder in all) {
            if (folder.uid == forbiddenId) {
                vrFolder = folder
            }
        }

        if (vrFolder == null) {
            println("flotest: movetest: no VR Folder found for forbidden id")
            return RESULT_NOTHING_TO_DO
        }

        // doItCopyBlocking sets this flag as its final step, so here it means the data already
        // lives at the target. The return code tells the caller that only the remaining folders
        // still need moving.
        if (vrFolder.isPrimaryForbidden) {
            println("flotest: movetest: forbidden folder is forbidden for primary use. don't attempt to legalize it, don't move it, don't copy it. but now do copy remaining files.")
            return RESULT_FORBIDDEN_IGNORED_REMAINING_SHOULD_BE_DONE
        }

        val targetBaseFolder = VRApplication.getAppContext().getExternalFilesDir(null)

        if (targetBaseFolder == null) {
            errorMessage = "can't find target where to move folder to"
            errorDetails = "VRApplication.getAppContext().getExternalFilesDir(null) returned null"
            return RESULT_ERROR_TARGET
        }

        val targetPath = targetBaseFolder.absolutePath + "/viewrangermoved"
        val targetId = VRAppFolder.getIdFromPath(targetPath)

        // An existing id at the target means a data folder is already there, and the method leaves
        // it alone instead of renaming over it.
        if (targetId != null) {
            println("flotest: movetest: there is already a VR folder at target: $targetPath; id: $targetId")
            return RESULT_NOTHING_TO_DO
        }

        println("flotest: movetest: moving... target: $targetPath")

        try {
            // renameTo reports most failures by returning false rather than throwing, so both
            // outcomes are mapped to RESULT_FAILED_MOVE.
            val moveSuccessful = moveFolder(forbiddenPath, targetPath)
            if (!moveSuccessful) {
                errorMessage = "attempt to move folder returned false"
                errorDetails = "source: $forbiddenPath\ntarget: $targetPath"
                println("flotest: movetest: move returned false")
                return RESULT_FAILED_MOVE
            }
        } catch (e: Exception) {
            println("flotest: movetest: exception while moving: $e")
            errorMessage = "attempt to move folder resulted in error: ${e.message}"
            errorStack = e.stackTrace
            errorException = e
            errorDetails = "source: $forbiddenPath\ntarget: $targetPath"
            return RESULT_FAILED_MOVE
        }

        VRAppFolderManager.reset(true)
        return RESULT_MOVED_SUCCESS
    }

    private fun moveFile(src: File, dst: File): Boolean {
        return src.renameTo(dst)
    }

    private fun moveFolder(sourcePath: String, destPath: String): Boolean {
        val src = File(sourcePath)
        val dst = File(destPath)

        return moveFile(src, dst)
    }

    /**
     * Example: errorMessage "A", errorDetails "B" and a two-frame stack with twoLines=true give
     * "A\nB\n\nframe1\nframe2\n". With twoLines=false the "A" line is dropped.
     */
    fun getErrorDetailsMessage(twoLines: Boolean): String {
        val message = StringBuilder()

        if (errorMessage != null && twoLines) {
            message.append(errorMessage).append("\n")
        }

        if (errorDetails != null) {
            message.append(errorDetails)
        }

        if (errorStack != null) {
            if (errorDetails != null) {
                message.append("\n\n")
            }

            for (e in errorStack!!) {
                message.append(e.toString()).append("\n")
            }
        }

        return message.toString()
    }

    /**
     * The copy runs on the VRSchedulers.disk() scheduler, and the Observable emits exactly one
     * result code. The emitted context is ignored and the captured one is used instead.
     */
    fun doItCopy(context: Context): Observable<Int> {
        return Observable.just(context)
            .observeOn(VRSchedulers.disk())
            .map { doItCopyBlocking(context) }
    }

    fun doItCopyBlocking(context: Context): Int {
        val instance = VRAppFolderManager.getInstance(context)
        val all = instance.all

        val forbiddenPath = VRAppFolderManager.getForbiddenFolderOnPrimaryStorageRoot()
        val forbiddenId = VRAppFolder.getIdFromPath(forbiddenPath)
        println("flotest: movetest: forbidden path: $forbiddenPath; id: $forbiddenId")

        if (forbiddenId == null) {
            println("flotest: movetest: there is no forbidden folder. good.")
            return RESULT_NOTHING_TO_DO
        }

        var vrFolder: VRAppFolder? = null

        for (folder in all) {
            if (folder.uid == forbiddenId) {
                vrFolder = folder
            }
        }

        if (vrFolder == null) {
            println("flotest: movetest: no VR Folder found for forbidden id")
            return RESULT_NOTHING_TO_DO
        }

        val targetBaseFolder = VRApplication.getAppContext().getExternalFilesDir(null)

        if (targetBaseFolder == null) {
            errorMessage = "can't find target where to copy folder to"
            errorDetails = "VRApplication.getAppContext().getExternalFilesDir(null) returned null"
            return RESULT_ERROR_TARGET
        }

        val targetBasePath = targetBaseFolder.absolutePath
        val targetPath = "$targetBasePath/viewrangermoved"
        val targetPathTemp = "$targetBasePath/viewrangermoved.temp"

        val targetTemp = File(targetPathTemp)
        val target = File(targetPath)

        println("flotest: movetest: targetPath: $targetPath")
        println("flotest: movetest: tempTargetPath: $targetPathTemp")

        val targetId = VRAppFolder.getIdFromPath(targetPath)

        if (targetId != null) {
            println("flotest: movetest: there is already a VR folder at target: $targetPath; id: $targetId")
            return RESULT_NOTHING_TO_DO
        }

        var out: Boolean

        // copyFolder fails if mkdirs returns false, which happens when the directory already
        // exists. For that reason, a temp folder left by an interrupted run must be removed first.
        out = deleteTempCopyFolder(targetPathTemp)

        if (!out) {
            println("flotest: movetest: error deleting temp target")
            errorMessage = "Failed to copy folder"
            errorDetails = "Found old temporary copy folder, and failed to delete it"
            return RESULT_ERROR_COPY
        }

        // When the space check fails, only errorMessage is set here. errorDetails keeps the sizes
        // that hasEnoughSpace wrote.
        out = hasEnoughSpace(forbiddenPath, targetBasePath)

        if (!out) {
            println("flotest: movetest: not enough space!")
            errorMessage = context.getString(R.string.maps_purchase_download_error_space_short)
            return RESULT_ERROR_COPY
        }

        try {
            // Copying goes into ".temp" so that the final name only ever holds verified data.
            out = copyFolder(forbiddenPath, targetPathTemp)

            if (!out) {
                println("flotest: movetest: error copying, copyFolder() failed")
                errorMessage = "Failed to copy folder"
                errorDetails = "Copy operation failed"
                return RESULT_ERROR_COPY
            }
        } catch (e: Exception) {
            errorMessage = "Failed to copy folder"
            errorDetails = "exception while copying: $e"
            errorException = e
            return RESULT_ERROR_COPY
        }

        out = isFolderCopied(forbiddenPath, targetPathTemp)

        if (!out) {
            println("flotest: movetest: error copying, isFolderCopied() failed")
            errorMessage = "Failed to copy folder"
            errorDetails = "Verification failed, copied data is not identical to source data"
            return RESULT_ERROR_COPY
        }

        // The copy must open as a VRAppFolder and carry the same uid as the source. This proves
        // the folder's identity file came across intact.
        val copiedFolder = VRAppFolder.getFromPath(targetPathTemp, false)

        if (copiedFolder == null) {
            println("flotest: movetest: error copying, can't open temp target folder")
            errorMessage = "Failed to copy folder"
            errorDetails = "Data copied, but now unable to open the folder"
            return RESULT_ERROR_COPY
        }

        println("flotest: movetest: after copy: forbidden id: $forbiddenId; moved folder id: ${copiedFolder.uid}")

        if (copiedFolder.uid != forbiddenId) {
            println("flotest: movetest: error copying, but id not equal to forbidden folder")
            errorMessage = "Failed to copy folder"
            errorDetails = "Data copied, but now unable to verify folder ID"
            return RESULT_ERROR_COPY
        }

        // The old folder gets a fresh id before the copy takes the final name, so the two folders
        // never both carry the old id at the target path.
        out = vrFolder.assignNewId()

        if (!out) {
            println("flotest: movetest: error copying, couldn't assign new id to forbidden folder")
            errorMessage = "Failed to copy folder"
            errorDetails = "Wasn't able to assign new folder id to old folder"
            return RESULT_ERROR_COPY
        }

        println("flotest: movetest: assigned new id to forbidden folder: ${vrFolder.uid}")

        // If a step before this rename fails, the data stays under ".temp" and the next run
        // deletes it at the start.
        out = targetTemp.renameTo(target)

        if (!out) {
            println("flotest: movetest: error renaming temp folder to final name")
            errorMessage = "Failed to copy folder"
            errorDetails = "Unable to rename temporary target folder to it's final name"
            return RESULT_ERROR_COPY
        }

        // Marking the old folder makes a later doIt return
        // RESULT_FORBIDDEN_IGNORED_REMAINING_SHOULD_BE_DONE instead of renaming it again.
        vrFolder.setPrimaryForbidden()

        VRAppFolderManager.reset(false)
        return RESULT_COPIED_AND_SUCCESS
    }

    /**
     * Returns true when there is nothing to delete. It returns false only when deleteDirectory
     * throws an IOException.
     */
    private fun deleteTempCopyFolder(targetPath: String): Boolean {
        val dir = File(targetPath)
        if (!dir.exists()) {
            return true
        }

        return try {
            FileUtils.deleteDirectory(dir)
            true
        } catch (e: IOException) {
            false
        }
    }

    /**
     * Source items that do not exist are skipped. The copy stops at the first copyDir that returns
     * false, leaving a partial temp folder behind.
     */
    private fun copyFolder(sourcePath: String, destPath: String): Boolean {
        val srcDir = File(sourcePath)
        val destDir = File(destPath)

        if (!destDir.mkdirs()) {
            return false
        }

        for (itemName in toCopy) {
            val srcFolder = File(srcDir, itemName)

            if (!srcFolder.exists()) {
                continue
            }

            val destFolder = File(destDir, itemName)

            println("flotest: movetest: copying ${srcFolder.absolutePath} ==> ${destFolder.absolutePath}")

            val result = com.normetia.viewranger.utils.FileUtils.copyDir(srcFolder, destFolder)

            if (!result) {
                return false
            }
        }

        return true
    }

    /**
     * Verification compares only the sizes reported by getFileSize, not the contents. An item
     * missing from the source is skipped, while one missing from the destination fails the check.
     */
    private fun isFolderCopied(sourcePath: String, destPath: String): Boolean {
        val srcDir = File(sourcePath)
        val destDir = File(destPath)

        for (itemName in toCopy) {
            val srcFolder = File(srcDir, itemName)

            if (!srcFolder.exists()) {
                continue
            }

            val destFolder = File(destDir, itemName)

            if (!destFolder.exists()) {
                return false
            }

            val sizeSrc = com.normetia.viewranger.utils.FileUtils.getFileSize(srcFolder)
            val sizeDest = com.normetia.viewranger.utils.FileUtils.getFileSize(destFolder)

            println("flotest: movetest: isFolderCopied: ${srcFolder.absolutePath} ?= ${destFolder.absolutePath}; $sizeSrc ?= $sizeDest")

            if (sizeSrc != sizeDest) {
                return false
            }
        }

        return true
    }

    /**
     * Sums getFileSize over all five entries, whether or not they exist, and compares the total
     * with the space available at the destination.
     */
    private fun hasEnoughSpace(sourcePath: String, destPath: String): Boolean {
        var enoughSpace = false
        val srcDir = File(sourcePath)

        var sizeRequired = 0L

        for (itemName in toCopy) {
            val srcFolder = File(srcDir, itemName)

            val size = com.normetia.viewranger.utils.FileUtils.getFileSize(srcFolder)

            println("flotest: movetest: size of subfolder: $size; ${srcFolder.absolutePath}")

            sizeRequired += size
        }

        println("flotest: movetest: size required: $sizeRequired")

        var spaceFree = com.normetia.viewranger.utils.FileUtils.folderSpaceAvailable(destPath)
        // folderSpaceAvailable's result is multiplied by 1024*1024 before the comparison with the
        // summed sizes.
        spaceFree *= 1024 * 1024

        println("flotest: movetest: space free $spaceFree")

        // require one and a half times the source size plus a fixed margin
        if (spaceFree > (sizeRequired.toDouble() * 1.5 + 100000.0)) {
            // Example: with sizeRequired 200000 the threshold is 200000*1.5+100000 = 400000, so
            // the scaled free space must exceed 400000. Equality fails the check.
            enoughSpace = true
        }

        // This is overwritten even when there is enough space. A later copy failure usually
        // replaces it with its own details.
        errorDetails = "size required: $sizeRequired; size free: $spaceFree;\nsource path: $sourcePath;\ntarget path: $destPath;\nenough space: $enoughSpace"
        return enoughSpace
    }

    /**
     * alreadyCopied is a companion field, so this runs at most once per process across all
     * instances. The flag is set before the thread starts, so a failed run is not retried.
     */
    fun doItMoveRemaining(context: Context) {
        if (alreadyCopied) {
            return
        }
        alreadyCopied = true

        val copyRunnable = Runnable {
            // The deadline is computed when the thread starts, as now plus 300000 ms. It is passed
            // to every moveDir call.
            val waitForTime = System.currentTimeMillis() + 5 * 60 * 1000 // 5 minutes
            doItMoveRemainingBlocking(context, waitForTime)
        }

        Thread(copyRunnable).start()
    }

    /**
     * Blocks the calling thread while it moves the map-related folders from the forbidden folder
     * into the main maps folder. It then reloads the maps so they are read from the new location.
     */
    fun doItMoveRemainingBlocking(context: Context, waitForTime: Long) {
        val forbiddenPath = VRAppFolderManager.getForbiddenFolderOnPrimaryStorageRoot()
        val forbiddenId = VRAppFolder.getIdFromPath(forbiddenPath)

        if (forbiddenPath == null || forbiddenId == null) {
            println("flotest: movetest: remaining: no path or id: $forbiddenPath; $forbiddenId")
            return
        }

        // Returns without moving anything when there is no main maps folder.
        val targetParentFolder = VRAppFolderManager.getMainMaps() ?: return

        val foldersToMove = arrayOf(
            "/cache",
            "/heightmap",
            "/labels",
            "/mapdownloads"
        )

        val destBase = targetParentFolder.path

        moveRemainingFolder(forbiddenPath, destBase, foldersToMove, waitForTime)

        // Assumes the application context is a VRApplication. The reload is skipped when no map
        // controller exists yet.
        val mapController = (context.applicationContext as VRApplication).mapController
        if (mapController != null) {
            mapController.reloadMapsBlocking()
        }
    }

    /**
     * moveDir's result is ignored, and each folder is attempted in order even if an earlier one
     * did not move.
     */
    private fun moveRemainingFolder(sourcePath: String, destPath: String, foldersToMove: Array<String>, waitForTime: Long) {
        for (itemName in foldersToMove) {
            println("flotest: movetest: remaining: move folder: $itemName; from $sourcePath; to $destPath")
            com.normetia.viewranger.utils.FileUtils.moveDir(File(sourcePath, itemName), File(destPath, itemName), waitForTime)
        }
    }

    /**
     * The result codes share values: both success codes are 1, and both the target and copy error
     * codes are 3.
     */
    companion object {
        private var alreadyCopied = false
        private const val RESULT_NOTHING_TO_DO = 2
        private const val RESULT_MOVED_SUCCESS = 1
        private const val RESULT_COPIED_AND_SUCCESS = 1
        private const val RESULT_FAILED_MOVE = 4
        private const val RESULT_ERROR_TARGET = 3
        private const val RESULT_ERROR_COPY = 3
        private const val RESULT_FORBIDDEN_IGNORED_REMAINING_SHOULD_BE_DONE = 5
    }
}
