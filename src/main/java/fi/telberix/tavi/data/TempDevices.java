/*
 * Loads, when constructed, the temporary devices due for polling from the SQLite store. The query
 * is given the configured tempDeviceMaxSendTimes value. The result is exposed to Gson under "ids".
 * getSize reports zero when the query returned null.
 */
package fi.telberix.tavi.data;

import android.content.Context;

import com.braterel.travelsense.data.sqlite.SQLiteTempDeviceDAO;
import com.braterel.travelsense.util.JSONConfig;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TempDevices {
    @SerializedName("ids")
    private List<TempDeviceForPoll> tempDevices;

    public TempDevices(Context context) {
        JSONConfig config = JSONConfig.getInstance(context);

        SQLiteTempDeviceDAO dao = new SQLiteTempDeviceDAO(context);

        this.tempDevices = dao.getTempDevicesForPoll(config.getIntConfig("tempDeviceMaxSendTimes"));
    }

    public int getSize() {
        return this.tempDevices == null ? 0 : this.tempDevices.size();
    }
}
