/*
 * Builds ready-made dialogs: an indeterminate loading progress dialog, and a bottom sheet that
 * offers camera capture, gallery pick or cancel. The two pickImageDialog overloads share the same
 * layout and setup. The first reports camera results under REQUEST_CAPTURE and lets Crop use its
 * own default code. The second sends both choices under the caller's requestCode and adds a
 * pickFlag extra to the camera intent. Results arrive in the activity's onActivityResult, and each
 * choice dismisses the dialog.
 */
package com.callezo.library.utils

import android.app.Activity
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.MediaStore
import android.support.v4.content.FileProvider
import android.view.Gravity
import android.view.View
import android.view.ViewGroup

import com.callezo.library.R
import com.soundcloud.android.crop.Crop

import java.io.File

object SimpleDialog {
    fun progressDialog(context: Context): ProgressDialog {
        val progressDialog = ProgressDialog(context)
        progressDialog.setTitle(null)
        progressDialog.setMessage(context.getString(R.string.now_loading))
        progressDialog.isIndeterminate = true
        // Back can cancel the dialog but touches outside cannot. No cancel listener is set, so
        // callers must add one if they need to react.
        progressDialog.setCancelable(true)
        progressDialog.setCanceledOnTouchOutside(false)
        progressDialog.setOnCancelListener(null)
        return progressDialog
    }

    /**
     * 选择图片
     */
    fun pickImageDialog(activity: Activity): Dialog {
        val dialog = Dialog(activity, R.style.BottomDialog)
        dialog.setContentView(R.layout.dialog_pick_image)
        val window = dialog.window!!
        val params = window.attributes
        // Full width, wrap-content height and bottom gravity make the dialog sit as a sheet along
        // the bottom edge.
        params.width = ViewGroup.LayoutParams.MATCH_PARENT
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT
        window.setGravity(Gravity.BOTTOM)
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)
        dialog.findViewById<View>(R.id.tv_take).setOnClickListener {
            val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            // Only above Android M, that is from API 24, is the photo directed to temp.jpg in
            // internal files through the FileProvider authority. On older versions no output
            // location is passed to the camera app.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                val temp = File(activity.filesDir, "/temp.jpg")
                val uri = FileProvider.getUriForFile(activity, "com.callezo.qixianmi.fileprovider", temp)
                cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
            }
            activity.startActivityForResult(cameraIntent, REQUEST_CAPTURE)
            dialog.dismiss()
        }

        dialog.findViewById<View>(R.id.tv_pick).setOnClickListener { view ->
            Crop.pickImage(activity)
            dialog.dismiss()
        }

        dialog.findViewById<View>(R.id.tv_cancel).setOnClickListener { view -> dialog.dismiss() }
        return dialog
    }

    /**
     * 选择图片
     */
    fun pickImageDialog(activity: Activity, requestCode: Int): Dialog {
        val dialog = Dialog(activity, R.style.BottomDialog)
        dialog.setContentView(R.layout.dialog_pick_image)
        val window = dialog.window!!
        val params = window.attributes
        params.width = ViewGroup.LayoutParams.MATCH_PARENT
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT
        window.setGravity(Gravity.BOTTOM)
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)
        dialog.findViewById<View>(R.id.tv_take).setOnClickListener {
            val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            cameraIntent.putExtra("pickFlag", true)
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                val temp = File(activity.filesDir, "/temp.jpg")
                val uri = FileProvider.getUriForFile(activity, "com.callezo.qixianmi.fileprovider", temp)
                cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
            }
            // In this overload the camera and the gallery both report under the same requestCode.
            activity.startActivityForResult(cameraIntent, requestCode)
            dialog.dismiss()
        }

        dialog.findViewById<View>(R.id.tv_pick).setOnClickListener { view ->
            Crop.pickImage(activity, requestCode)
            dialog.dismiss()
        }

        dialog.findViewById<View>(R.id.tv_cancel).setOnClickListener { view -> dialog.dismiss() }
        return dialog
    }

    /**
     * Request code for camera results from the single-argument pickImageDialog.
     */
    const val REQUEST_CAPTURE = 2278
}
