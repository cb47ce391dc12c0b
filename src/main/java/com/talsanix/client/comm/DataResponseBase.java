package com.talsanix.client.comm;

import java.util.ArrayList;

import org.json.JSONObject;

public abstract class DataResponseBase <T>
{
    public String error = null;
    public String result = null;
    ArrayList<T> data;

    DataResponseBase() {}

    public ArrayList<T> getData() {
        return data;
    }

    /**
     * is error?
     * @return bool
     */
    public boolean isError()
    {
        return (this.error != null);
    }

    /**
     * return error
     * @return error or null if there was no error
     */
    public String getError()
    {
        return error;
    }


    /**
     * is success?
     * @return boolean indicating success result
     */
    public boolean isResultSuccess()
    {
        // Case-insensitive, so "success" and "Success" both count.
        return ((result != null) && result.equalsIgnoreCase("SUCCESS"));
    }

    /**
     * error and result stay null when their keys are absent, so isError is true only when the
     * response carries an error key.
     */
    protected void loadResponseStatus(JSONObject o)
    {
        if (o != null)
        {
            this.error = o.optString("error", null);
            this.result = o.optString("result", null);
        }
    }
}
