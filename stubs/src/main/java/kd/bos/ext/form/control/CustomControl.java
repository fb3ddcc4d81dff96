// Stand-in for the host platform: a custom (front-end) control; the data sent to it is recorded as JSON.
package kd.bos.ext.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.form.control.Control;

public class CustomControl extends Control {
    private final List<String> sent = new ArrayList<>();

    public void setData(Map<String, Object> data) {
        String json = JSON.toJSONString(data);
        sent.add(json);
        record("data", json);
    }
}
