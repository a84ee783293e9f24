/*
 * Parcelable bean carrying a download percent and a message, so it can travel as an Intent extra
 * between components.
 */
package prirorex.download;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Class: {@link _DownloadInfo}.
 *
 * Description: Progress package - Bean
 */

public class _DownloadInfo implements Parcelable {
    /**
     * Percent from 0 to 100; stays 0 unless set.
     */
    private int progress;

    private String message;

    /**
     * Reads the int and the string that writeToParcel writes. Both sides must stay in the same
     * order.
     */
    private _DownloadInfo(Parcel in) {
        progress = in.readInt();
        message = in.readString();
    }

    /**
     * Leaves progress at 0 and message null until the setters are called.
     */
    public _DownloadInfo() {

    }

    /**
     * Android uses this CREATOR to rebuild instances and arrays from a Parcel; it delegates to the
     * private Parcel constructor.
     */
    public static final Creator<_DownloadInfo> CREATOR = new Creator<_DownloadInfo>() {
        @Override
        public _DownloadInfo createFromParcel(Parcel source) {
            return new _DownloadInfo(source);
        }

        @Override
        public _DownloadInfo[] newArray(int size) {
            return new _DownloadInfo[size];
        }
    };

    @Override
    public int describeContents() {

        // Returns 0 because no file descriptors are written to the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(progress);
        dest.writeString(message);
    }

    public String getMessage() {
        return message;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
