package com.tallazo.security.api;

/**
 * Base URL of the server API
 */
public class ApiEndpoint {

    public static String baseUrl = "http://api.service.example:9120/API/";

    // Where WebApi.uploadLogText sends the app log
    public static String logUrl = "http://log-upload.example/text.php";
}
