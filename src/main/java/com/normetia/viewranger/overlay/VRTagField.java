/*
 * Holds one piece of tag text together with a bit-flag word and an optional link, and answers
 * questions about them: which format bits are set, what kind of field it is, and whether its media
 * needs downloading. The flags are fixed at construction except for addLineFeed, while setLink
 * fills in the link later and strips any href wrapper. The media checks combine the flags with
 * FileUtils tests on the link or text, then look for a local copy in the map download folder. Two
 * static helpers parse alarm markup to find a sound file or URL.
 */
package com.normetia.viewranger.overlay;

import android.net.Uri;
import android.os.Build;

import com.normetia.viewranger.storage.VRAppFolder;
import com.normetia.viewranger.storage.VRAppFolderManager;
import com.normetia.viewranger.ui.utils.ImageUtils;
import com.normetia.viewranger.utils.FileUtils;
import com.squareup.pollexor.ThumborUrlBuilder;

import java.io.File;
import java.io.Serializable;

public class VRTagField implements Serializable
{
    private static final long serialVersionUID = 7044969781651341097L;
    
    private String mField = null;
    private int mFlags = 0;
    private String mLink = null;
    
    public VRTagField(String field, int flags)
    {
        mField = field;
        mFlags = flags;
    }
    
    /**
     * Indicates whether this tag field needs to be formatted using SpannableStringBuilder
     */
    public boolean needsTextFormat() {
        // Uses the same mask as getFormatFlags, so this is true exactly when that method returns
        // non-zero.
        return (mFlags & 0x7000f70) != 0;
    }
    
    public boolean isImage()
    {
        return (mFlags & 0x1000) != 0;
    }

    public boolean isAnchor() {
        return (mFlags & 0x200000) != 0;
    }

    public boolean isLink()
    {
        return (mFlags & 0x400000) != 0;
    }
    
    public boolean isLocation()
    {
        return (mFlags & 0x800000) != 0;
    }
    
    public boolean isSound() {
        return (mFlags & 0x20000000) != 0;
    }
    
    public boolean isRuler() {
        return (mFlags & 0x40000000) != 0;
    }
    
    /**
     * True for any image field whatever its link, or for a web link whose file is audio or video;
     * the video test is skipped once the link is known to be audio.
     */
    public boolean isDownloable() {
        String link = getLink();
        boolean videoFile = false;
        boolean audioFile = FileUtils.isAudioFile(link);
        if (!audioFile) {
            videoFile = FileUtils.isVideoFile(link);
        }
        return (FileUtils.isWebLink(link) && (videoFile || audioFile)) || isImage();
    }

    public boolean isLinkVideo() {
        String link = getLink();
        boolean videoFile = FileUtils.isVideoFile(link);
        return FileUtils.isWebLink(link) && videoFile;
    }

    public boolean isLinkAudio() {
        String link = getLink();
        boolean audioFile = FileUtils.isAudioFile(link);
        return FileUtils.isWebLink(link) && audioFile;
    }
    
    public String getText() {
        return mField;
    }
    
    public boolean lineFeedBefore()
    {
        return (mFlags & 8) != 0;
    }
    
    public boolean lineFeedAfter()
    {
        return (mFlags & 4) != 0;
    }
    
    public int getFormatFlags() {
        return mFlags & 0x7000f70;
    }
    
    public void addLineFeed() {
        mFlags |= 4;
    }
    
    public String getLink()
    {
        return mLink;
    }

    /**
     * Accepts a bare link or an href attribute, so href="a.mp3" is stored as a.mp3. The link must
     * be non-null. Blank input, or a value that is empty once unwrapped such as href="", leaves
     * the current link unchanged.
     */
    public void setLink(String link)
    {
        if (  link.length() == 0 ) return;
        
        // Seven or more characters leave at least two after the five-character prefix, so the
        // first and last characters checked below are different positions.
        if (  link.length() >= 7 && link.startsWith("href=") )
        {
            link = link.substring(5);
            if (  link.charAt(0) == '"' && link.charAt(link.length()-1) == '"' )
            {
                link = link.substring(1, link.length()-1);
            }
        }
        if (  link.length() != 0 )
        {
            mLink = link;
        }
    }
    
    /**
     * Returns the text after sub up to the next '>', trimmed, with any href="..." wrapper removed.
     * Example: sub "<sound" on <sound href="beep.wav"> leaves href="beep.wav">, finds '>' at index
     * 15 and gives beep.wav. Null input, an absent sub, or no '>' after text gives null; nothing
     * after sub gives an empty string.
     */
    private static String findTaggedFile(String aLinkHTML, String sub)  {
        String soundPath = null;
        int idx = 0;
        if (  aLinkHTML == null ) {
            return null;
        }

        idx = aLinkHTML.indexOf(sub);
        if (  idx >= 0 ) {
            soundPath = aLinkHTML.substring(idx+sub.length());
            soundPath = soundPath.trim();
            if (  soundPath.length() == 0 ) {
                return soundPath;
            }

            idx = soundPath.indexOf('>');
            if (  idx <= 0 ) {
                return null;
            }

            soundPath = soundPath.substring(0, idx);
            soundPath = soundPath.trim();
            if (  soundPath != null && soundPath.length() > "href=\"".length() && soundPath.startsWith("href=\"") && soundPath.charAt(soundPath.length()-1) == '"' ) {
                soundPath = soundPath.substring("href=\"".length(), soundPath.length()-1);
                soundPath = soundPath.trim();
            }
        }
        
        return soundPath;

    }
    
    /**
     * Return an alarm sound path, matched to a file on disk if possible, if an alarm is defined
     * @return sound file path associated with alarm link, or null
     */
    public static String findAlarmLink(String aLinkHTML)
    {
        String soundPath = null;
        String alarmField = null;
        int idx = 0;
        boolean gotPath = false;
        
        if (  aLinkHTML == null ) return null;
        
        // Only the text between <alarm> and </alarm> is searched; if the closing tag is missing or
        // directly follows the opening one, alarmField stays null and both tag lookups return
        // null.
        idx = aLinkHTML.indexOf("<alarm>");
        if (  idx >= 0 && (aLinkHTML.length() - idx - "<alarm>".length()) > 0 ) {
            alarmField = aLinkHTML.substring(idx+"<alarm>".length());
            idx = alarmField.indexOf("</alarm>");
            if (  idx > 0 ) {
                alarmField = alarmField.substring(0, idx);
            } else {
                alarmField = null;
            }
        }
        
        // Sound clip
        soundPath = findTaggedFile(alarmField, "<sound");
        // A sound path is kept if it names an existing file, else the first match of a blocking
        // app-folder search, else unchanged when it is an http or https URL; any other path falls
        // through to the link lookup.
        if (  soundPath != null && soundPath.length() > 0 ) {
            File pathTest = new File(soundPath);
            if (  pathTest.exists() ) {
                gotPath = true;
            } else {
                File[] foundFiles = VRAppFolderManager.findFilesBlocking(soundPath, true, true, VRAppFolder.subpathsToExcludeForMediaFileSearching());
                if (  foundFiles != null && foundFiles.length > 0 ) {
                    soundPath = foundFiles[0].getAbsolutePath();
                    gotPath = true;
                } else if (  soundPath.startsWith("http://") || soundPath.startsWith("https://")) {
                    gotPath = true;
                }
            }
        }
        
        // Runs only when no usable sound was found; a non-empty <link> value is accepted without
        // any file or URL check.
        if (  !gotPath && alarmField != null && aLinkHTML != null && alarmField.length() < aLinkHTML.length() ) {
            // link alarm
            soundPath = findTaggedFile(alarmField, "<link");
            if (  soundPath != null && soundPath.length() != 0 ) {
                // We have sound URL
                gotPath = true;
            } else {
                gotPath = false;
            }
        }
        
        if  ( !gotPath )  {
            soundPath = null;
        }
        
        return soundPath;
    }
    
    public boolean needsDownload() {
        String link;
        if(isImage()) {
            link = getText();
        } else {
            link = getLink();
        }

        if (link == null) {
            return false;
        }

        String ext = link.substring(link.lastIndexOf(".") + 1);
        File f = new File(VRAppFolderManager.getMapDownloadFolder() + File.separator + VRIcons.getIconNameForURL(link) + "." + ext);

        return (isDownloable() && !f.exists());
    }
    
    public static boolean isCharNewline(char c) {
        return(c == '\f' || c == '\r' || c == '\n');
    }

    public String getImageUrl (int width, int height)
    {
        if(!isImage()) return null;

        String url = getText();
        if(url.startsWith("http") || url.startsWith("file://")) {
            if(url.startsWith("http") && (width > 0 || height > 0)) {
                ThumborUrlBuilder builder = ImageUtils.getImageUrlBuilder(url);

                builder.resize(width, height);
                builder.fitIn();
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                {
                    builder.filter(ThumborUrlBuilder.format(ThumborUrlBuilder.ImageFormat.WEBP));
                }
                url = builder.toUrl();
            }
        } else {
            File[] foundFiles = VRAppFolderManager.findFilesBlocking(url, true, false, VRAppFolder.subpathsToExcludeForMediaFileSearching());

            if(foundFiles.length > 0) {
                url = Uri.fromFile(foundFiles[0]).toString();
            } else {
                return null;
            }
        }
        return url;
    }
}
