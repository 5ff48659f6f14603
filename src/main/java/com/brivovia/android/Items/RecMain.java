/*
 * Holds a record's start, end, comment, vid, completed and deleted values and a caller-supplied
 * data map. toMap flattens these into a short-keyed map for storage.
 */
package com.brivovia.android.Items;

import java.util.HashMap;
import java.util.Map;

public class RecMain {

    Map<String, Object> mapData;
    /**
     * Nothing in this class assigns timestamp, so toMap emits whatever value it holds, which is
     * null unless other code in the package sets it.
     */
    Map<String, String> timestamp;
    String start, end, comment;
    int vid, completed, deleted;

    public RecMain(String start, String end, String comment, int vid, int completed, int deleted, Map<String, Object> mapData) {

        this.start = start;
        this.end = end;
        this.comment = comment;
        this.vid = vid;
        this.completed = completed;
        this.deleted = deleted;
        this.mapData = mapData;


    }

        /**
         * Builds a new HashMap under the keys st, end, com, compl, del, vid, map and timestamp.
         * mapData is put by reference, so later changes to that map show in the result.
         */
        public Map<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();
        result.put("st", start);
        result.put("end", end);
        result.put("com", comment);
        result.put("compl", completed);
        result.put("del", deleted);
        result.put("vid", vid);
        result.put("map", mapData);
        result.put("timestamp", timestamp);

        return result;
    }


}
