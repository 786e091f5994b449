package com.rensara.sdk.bean;

/**
 * Activity page from the activity/gene_url request: the result code and the page url
 * ("finalUrl").
 */
public class ActInfo {

    /**
     * -1 marks an ActInfo that no reply has filled yet.
     */
    private int code = -1;
    private String url;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
