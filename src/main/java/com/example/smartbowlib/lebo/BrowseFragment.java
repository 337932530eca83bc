/*
 * Receives device search results from the casting SDK and forwards them to Unity as JSON. The
 * latest list is kept so a later connection can look up a device in it.
 */
package com.example.smartbowlib.lebo;

import com.example.smartbowlib.UnityMsgSender;
import com.hpplay.sdk.source.browse.api.IBrowseListener;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class BrowseFragment
{
    private List<LelinkServiceInfo> mBrowseList = new ArrayList<>();

    /**
     * 搜索结果回调监听
     */
    public final IBrowseListener browseListener = new IBrowseListener() {
        @Override
        public void onBrowse(int resultCode, List<LelinkServiceInfo> data) {
            boolean stop = false;
            // Code -1 returns early and leaves the stored list as it was. Codes 2 and 3 still
            // publish the list and then signal that browsing stopped; any other code just
            // publishes it.
            switch (resultCode) {
                case -1:
                    UnityMsgSender.warn("授权失败");
                    return;
                case 2:
                    stop = true;
                    UnityMsgSender.warn("搜索停止");
                    break;
                case 3:
                    stop = true;
                    UnityMsgSender.warn("搜索超时");
                    break;
            }

            // The stored list is replaced, not merged, so connect only finds devices from the most
            // recent callback.
            mBrowseList = data;

            JSONArray jsonBrowseList = new JSONArray();

            for (LelinkServiceInfo info : data) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("name", info.getName());
                    // The device IP is sent as uid, and ScreenProjection.connect later compares
                    // that uid with getIp.
                    jsonObject.put("uid", info.getIp());
                } catch (Exception ignored) {}

                jsonBrowseList.put(jsonObject);
            }

            UnityMsgSender.onMessage("lebo.onBrowse",jsonBrowseList.toString());

            if (stop) {
                UnityMsgSender.onMessage("lebo.onBrowseStop","");
            }
        }
    };

    public List<LelinkServiceInfo> getBrowseList() {
        return mBrowseList;
    }
}
