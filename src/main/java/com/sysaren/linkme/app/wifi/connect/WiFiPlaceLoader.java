/*
 * Loads WiFiPlace entries from the wifi_place_config.json asset with Gson and looks places and
 * place types up by name. The lookups return an index path or a name pair. In both, the last match
 * in list order wins and null means no match, and trimIndexPath shortens an index path to its
 * parent.
 */
package com.sysaren.linkme.app.wifi.connect;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sysaren.linkme.app.w.ui.test.entity.WiFiPlace;
import com.sysaren.linkme.immutable.utils.IoUtil;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.List;

public class WiFiPlaceLoader {

    public WiFiPlaceLoader() {

    }

    /**
     * Returns null when the asset cannot be opened or read, or when its text is empty; otherwise
     * it returns whatever Gson parses. The bytes are decoded with the platform default charset.
     */
    public List<WiFiPlace> loadPlaces(@NonNull Context context) {
        InputStream is;
        try {
            is = context.getAssets().open("wifi_place_config.json");
            String wifiPlaceConfigJson = new String(IoUtil.readAllBytesAndClose(is));
            if (!TextUtils.isEmpty(wifiPlaceConfigJson)) {
                Gson gson = new Gson();
                Type type = new TypeToken<List<WiFiPlace>>() {
                }.getType();
                return gson.fromJson(wifiPlaceConfigJson, type);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns {placeIndex, typeIndex} for the last exact match of both names. For example, a
     * matching type at position 2 under place 0 gives {0, 2}. Empty names return null before the
     * list is read.
     */
    public int[] findPlaceTypeIndex(List<WiFiPlace> list, String placeName, String placeTypeName) {
        if (TextUtils.isEmpty(placeName) || TextUtils.isEmpty(placeTypeName)) {
            return null;
        }
        int[] ret = null;
        for (int i = 0; i < list.size(); i++) {
            WiFiPlace codePlace = list.get(i);
            if (codePlace.getPlaceName().equals(placeName)) {
                List<WiFiPlace.WiFiPlaceType> placeTypes = codePlace.getPlaceTypes();
                for (int j = 0; j < placeTypes.size(); j++) {
                    WiFiPlace.WiFiPlaceType codePlaceType = placeTypes.get(j);

                    if (codePlaceType.getPlaceTypeName().equals(placeTypeName)) {
                        ret = new int[] {i, j};
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Drops the last index, so {0, 2} becomes {0}. A null path or one shorter than two gives null.
     */
    public int[] trimIndexPath(int[] path) {
        int[] ret = null;

        if (path == null || path.length < 2) {
            return ret;
        }

        ret = new int[path.length - 1];

        for (int i = 0; i < ret.length; i++) {
            ret[i] = path[i];
        }

        return ret;
    }

    /**
     * Returns {placeName, placeTypeName} for the last place in the list that holds that type name.
     * Unlike findPlaceTypeIndex, an empty name is not rejected up front.
     */
    public String[] findPlaceByTypeName(List<WiFiPlace> list, String placeTypeName) {
        String[] ret = null;

        for (WiFiPlace codePlace : list) {

            for (WiFiPlace.WiFiPlaceType codePlaceType : codePlace.getPlaceTypes()) {

                if (codePlaceType.getPlaceTypeName().equals(placeTypeName)) {
                    ret = new String[] {codePlace.getPlaceName(), codePlaceType.getPlaceTypeName()};
                }
            }
        }

        return ret;
    }
}
