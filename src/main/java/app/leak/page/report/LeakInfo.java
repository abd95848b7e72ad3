/*
 * Display record for one stored leak, with every field already formatted as text, that can pass
 * between Android components as a Parcelable. LeakStorage builds it from a saved file through the
 * chaining setters.
 */
package app.leak.page.report;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

public class LeakInfo implements Parcelable {

    /**
     * Required by Parcelable so the platform can rebuild single instances and arrays from a
     * Parcel.
     */
    public static final Parcelable.Creator<LeakInfo> CREATOR =
            new Parcelable.Creator<LeakInfo>() {

                @Override
                public LeakInfo createFromParcel(Parcel in) {
                    return new LeakInfo(in);
                }

                @Override
                public LeakInfo[] newArray(int size) {
                    return new LeakInfo[size];
                }
            };


    public String pageName;
    public String paths;
    public String[] leakTrace;
    public String time;

    public LeakInfo() {

    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Changing one order without the
     * other shifts values into the wrong fields.
     */
    public LeakInfo(Parcel in) {
        pageName = in.readString();
        paths = in.readString();
        leakTrace = in.createStringArray();
        time = in.readString();
    }

    public String getPageName() {
        return pageName;
    }

    public LeakInfo setPageName(String pageName) {
        this.pageName = pageName;
        return this;
    }

    public LeakInfo setPaths(String paths) {
        this.paths = paths;
        return this;
    }

    public String[] getLeakTrace() {
        return leakTrace;
    }

    public LeakInfo setLeakTrace(String[] leakTrace) {
        this.leakTrace = leakTrace;
        return this;
    }

    public String getTime() {
        return time;
    }

    public LeakInfo setTime(String time) {
        this.time = time;
        return this;
    }

    @Override
    public int describeContents() {
        // Zero because the record holds only strings and no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(pageName);
        dest.writeString(paths);
        // A null array is written as a null marker and comes back as null from createStringArray.
        dest.writeStringArray(leakTrace);
        dest.writeString(time);
    }


    @Override
    public String toString() {
        return "LeakInfo{" +
                "pageName='" + pageName + '\'' +
                ", paths='" + paths + '\'' +
                ", leakTrace=" + Arrays.toString(leakTrace) +
                ", time='" + time + '\'' +
                '}';
    }
}
