/*
 * FileProvider subclass that adds nothing and inherits all its behavior.
 */
package com.normetia.viewranger.ui.share;

import androidx.core.content.FileProvider;

public class ShareFileProvider extends FileProvider{
}
