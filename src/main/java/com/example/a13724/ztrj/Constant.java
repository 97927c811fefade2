package com.example.a13724.ztrj;

public class Constant {
    /**
     * Server base address; pages append relative paths such as agreement.html.
     */
    public static final String SERVER_IP = "https://app.service.example/";
}
