/*
 * One named tester metadata entry for Gson: a name, content held as text, and a type id that is
 * meant to be one of the STRING, INTEGER or BOOLEAN codes.
 */
package io.draveza.model;

import com.google.gson.annotations.SerializedName;

public class DravezaTesterMetaData {
    /**
     * Codes for the type id. Content is a String whatever the code.
     */
    public static final int STRING = 1;
    public static final int INTEGER = 2;
    public static final int BOOLEAN = 3;

    @SerializedName("name")
    String metaDataName;
    @SerializedName("content")
    String metaDataContent;
    /**
     * Any int from the JSON is kept. Nothing here checks it against the three codes.
     */
    @SerializedName("tester_meta_data_type_id")
    int metaDataTypeId;

    public String getName() {
        return metaDataName;
    }

    public void setName(String name) {
        this.metaDataName = name;
    }

    public String getContent() {
        return metaDataContent;
    }

    public void setContent(String content) {
        this.metaDataContent = content;
    }

    public int getTester_meta_data_type_id() {
        return metaDataTypeId;
    }

    public void setTester_meta_data_type_id(int tester_meta_data_type_id) {
        this.metaDataTypeId = tester_meta_data_type_id;
    }
}
