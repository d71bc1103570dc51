/*
 * ORMLite table for a downloadable video file, keyed by file name. It holds the source URL,
 * expected content length, a DownloadState status and an eagerly loaded collection of related Clip
 * rows. The fields are plain get and set pairs with no validation. The column-name constants at
 * the end are shared by the annotations and must be used by any query code.
 */
package com.obbeno.primeapp.ormmodels;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.obbeno.primeapp.xmlmodels.Clip;

import java.io.Serializable;

import unnamed.DownloadState;

@DatabaseTable
public class Video implements Serializable {

    /**
     * As the id, the file name allows at most one row per file.
     */
    @DatabaseField(columnName = FILE_NAME, id = true)
    String fileName;

    @DatabaseField(columnName = DOWNLOAD_URL)
    String downloadUrl;

    /**
     * Stored as an int, so a length above Integer.MAX_VALUE bytes cannot be held here.
     */
    @DatabaseField(columnName = CONTENT_LENGTH)
    int contentLength;

    /**
     * ORMLite persists this enum by its constant name by default, so renaming a DownloadState
     * constant would stop older rows from mapping back.
     */
    @DatabaseField(columnName = DOWNLOAD_STATUS)
    DownloadState downloadStatus;

    /**
     * eager = true makes ORMLite load the related Clip rows whenever a Video is read, instead of
     * querying on first iteration.
     */
    @ForeignCollectionField(columnName = CLIP, eager = true)
    ForeignCollection<Clip> clip;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public int getContentLength() {
        return contentLength;
    }

    public void setContentLength(int contentLength) {
        this.contentLength = contentLength;
    }

    public DownloadState getDownloadStatus() {
        return downloadStatus;
    }

    public void setDownloadStatus(DownloadState downloadStatus) {
        this.downloadStatus = downloadStatus;
    }

    public ForeignCollection<Clip> getClip() {
        return clip;
    }

    public void setClip(ForeignCollection<Clip> clip) {
        this.clip = clip;
    }

    public static final String CLIP = "clip";
    public static final String CONTENT_LENGTH = "content_length";
    public static final String DOWNLOAD_STATUS = "download_status";
    public static final String FILE_NAME = "file_name";
    public static final String DOWNLOAD_URL = "download_url";
}
