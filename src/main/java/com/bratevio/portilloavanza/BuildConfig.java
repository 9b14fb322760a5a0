package com.bratevio.portilloavanza;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.bratevio.portilloavanza";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "pro";
  public static final int VERSION_CODE = 41;
  public static final String VERSION_NAME = "2.4.1";
  public static final String PSWD = "YOUR_PASSWORD";
  public static final String USER = "YOUR_USER";
  public static final boolean PRE = false;
  public static final String SERVER_URL = System.getProperty("SERVER_URL", "https://api.example/index.php/api/");
  public static final String SOAP_URL = System.getProperty("SOAP_URL", "https://soap.example/Siriv2/SiriWS.asmx?WSDL");
}
