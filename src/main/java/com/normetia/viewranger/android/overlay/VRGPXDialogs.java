/*
 * Shows a dialog after a successful export, with the saved path as its content and Send and Done
 * buttons. Send passes the path and uri to shareFile, and Done only closes the dialog. shareFile
 * prefers the path, turning it into a content URI from this app's FileProvider, and otherwise
 * shares the given uri. With both null it does nothing.
 */
package com.normetia.viewranger.android.overlay;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.afollestad.materialdialogs.MaterialDialog;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.ui.dialog.UnknownErrorDetailsDialog;

import java.io.File;

public class VRGPXDialogs
{
    public static void onSuccessfullExport(final Context context, final String filepath, final Uri uri)
    {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
        builder.title(R.string.importExport_file_saved);
        builder.content(filepath);
        builder.positiveText(R.string.dialog_button_send);
        builder.neutralText(R.string.dialog_button_done);
        builder.callback(new MaterialDialog.ButtonCallback()
        {
            @Override
            public void onPositive(MaterialDialog dialog)
            {
                super.onPositive(dialog);
                shareFile(context, filepath, uri);
            }

            @Override
            public void onNeutral(MaterialDialog dialog)
            {
                super.onNeutral(dialog);
            }
        });
        builder.show();
    }

    private static void shareFile(Context context, String filepath, Uri uri)
    {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);

        if (filepath != null)
        {
            try
            {
                File fileIn = new File(filepath);
                // Must match a FileProvider authority of the package name plus ".provider";
                // otherwise getUriForFile throws, and the catch shows the error details dialog.
                String authority = context.getApplicationContext().getPackageName() + ".provider";
                Uri u = FileProvider.getUriForFile(context, authority, fileIn);
                shareIntent.setType("application/*");
                shareIntent.putExtra(Intent.EXTRA_STREAM, u);
                // Lets the app chosen in the chooser read the content URI.
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.dialog_button_send)));
            }
            catch (Exception e)
            {
                UnknownErrorDetailsDialog.show(context, e);
            }
        }
        else if (uri != null)
        {
            // With no path, the given uri is shared as it is.
            shareIntent.setType("application/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.dialog_button_send)));
        }
    }

}
