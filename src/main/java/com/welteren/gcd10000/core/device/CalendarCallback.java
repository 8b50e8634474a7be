package com.welteren.gcd10000.core.device;

import com.welteren.gcd10000.core.P2PInterface.obs.ObsRetListener;
import com.welteren.gcd10000.core.recording.Logger;
import com.welteren.gcd10000.core.recording.ObsResponseParser;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Answer of the calendar query: the days with records become the month mask ("1" per day with
 * records) given to getInfoByMonth; a failed request gives "".
 */
class CalendarCallback implements Callback {
    final ObsPlayManager owner;
    final ObsRetListener listener;
    final String timeStr;

    CalendarCallback(ObsPlayManager owner, ObsRetListener listener, String timeStr) {
        this.owner = owner;
        this.listener = listener;
        this.timeStr = timeStr;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        // An empty mask, not null, marks failure, so listeners must test for "".
        listener.getInfoByMonth("");
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // Runs on the OkHttp callback thread, and the listener is called there too. A response
        // with an HTTP error status is still read and parsed here.
        String resutl = response.body().string();
        Logger.error("core_", "calendar return:" + resutl);
        // timeStr picks the month that buildMonthDayMask lays the days out on.
        listener.getInfoByMonth(owner.buildMonthDayMask(ObsResponseParser.parseTimeList(resutl), timeStr));
    }
}
