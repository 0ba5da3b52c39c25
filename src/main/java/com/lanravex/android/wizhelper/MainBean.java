/*
 * Holds a result string plus four nested groups of company, service, summary and user details,
 * each reached through its own getter and setter. The nested classes are static, so each can be
 * created and filled without a MainBean. No method validates, copies or derives anything. Unset
 * references stay null and unset numbers and flags stay 0 or false, so callers must check a group
 * for null before reading it.
 */
package com.lanravex.android.wizhelper;

public class MainBean {

  /**
   * Null until setCompanyInfo is called. The getter returns the stored instance itself, so changes
   * made through it show up in this bean.
   */
  private CompanyInfo companyInfo;

  /**
   * Stored as given; nothing here interprets its content.
   */
  private String result;

  private ServiceInfo serviceInfo;

  private SummaryInfo summaryInfo;

  private UserInfo userInfo;

  public CompanyInfo getCompanyInfo() {
    return companyInfo;
  }

  public String getResult() {
    return result;
  }

  public ServiceInfo getServiceInfo() {
    return serviceInfo;
  }

  public SummaryInfo getSummaryInfo() {
    return summaryInfo;
  }

  public UserInfo getUserInfo() {
    return userInfo;
  }

  public void setCompanyInfo(CompanyInfo companyInfo) {
    this.companyInfo = companyInfo;
  }

  public void setResult(String result) {
    this.result = result;
  }

  public void setServiceInfo(ServiceInfo serviceInfo) {
    this.serviceInfo = serviceInfo;
  }

  public void setSummaryInfo(SummaryInfo summaryInfo) {
    this.summaryInfo = summaryInfo;
  }

  public void setUserInfo(UserInfo userInfo) {
    this.userInfo = userInfo;
  }

  /**
   * Company identity strings with no check on their format.
   */
  public static class CompanyInfo {

    private String countryCode;

    private String cpCode;

    private String name;

    public String getCountryCode() {
      return countryCode;
    }

    public String getCpCode() {
      return cpCode;
    }

    public String getName() {
      return name;
    }

    public void setCountryCode(String countryCode) {
      this.countryCode = countryCode;
    }

    public void setCpCode(String cpCode) {
      this.cpCode = cpCode;
    }

    public void setName(String name) {
      this.name = name;
    }
  }

  public static class ServiceInfo {

    /**
     * Paired with airplayServerPort, but the two are set separately, so one may be filled while
     * the other stays null or 0.
     */
    private String airplayServerIp;

    private int airplayServerPort;

    /**
     * Reads 0 until set; no bound is enforced.
     */
    private int maxRemoteSessionCount;

    private String mqttUri;

    /**
     * The relay endpoints come as a first and a second ip/port pair, each field set on its own.
     */
    private String relayFirstServerIp;

    private int relayFirstServerPort;

    private String relaySecondServerIp;

    private int relaySecondServerPort;

    /**
     * Kept as a raw int; nothing here maps it to named values.
     */
    private int serviceType;

    public String getAirplayServerIp() {
      return airplayServerIp;
    }

    public int getAirplayServerPort() {
      return airplayServerPort;
    }

    public int getMaxRemoteSessionCount() {
      return maxRemoteSessionCount;
    }

    public String getMqttUri() {
      return mqttUri;
    }

    public String getRelayFirstServerIp() {
      return relayFirstServerIp;
    }

    public int getRelayFirstServerPort() {
      return relayFirstServerPort;
    }

    public String getRelaySecondServerIp() {
      return relaySecondServerIp;
    }

    public int getRelaySecondServerPort() {
      return relaySecondServerPort;
    }

    public int getServiceType() {
      return serviceType;
    }

    public void setAirplayServerIp(String airplayServerIp) {
      this.airplayServerIp = airplayServerIp;
    }

    public void setAirplayServerPort(int airplayServerPort) {
      this.airplayServerPort = airplayServerPort;
    }

    public void setMaxRemoteSessionCount(int maxRemoteSessionCount) {
      this.maxRemoteSessionCount = maxRemoteSessionCount;
    }

    public void setMqttUri(String mqttUri) {
      this.mqttUri = mqttUri;
    }

    public void setRelayFirstServerIp(String relayFirstServerIp) {
      this.relayFirstServerIp = relayFirstServerIp;
    }

    public void setRelayFirstServerPort(int relayFirstServerPort) {
      this.relayFirstServerPort = relayFirstServerPort;
    }

    public void setRelaySecondServerIp(String relaySecondServerIp) {
      this.relaySecondServerIp = relaySecondServerIp;
    }

    public void setRelaySecondServerPort(int relaySecondServerPort) {
      this.relaySecondServerPort = relaySecondServerPort;
    }

    public void setServiceType(int serviceType) {
      this.serviceType = serviceType;
    }
  }

  /**
   * Three counters, each 0 until set; the setters also accept negative values.
   */
  public static class SummaryInfo {

    private int consultCount;

    private int userCount;

    private int userWaitCount;

    public int getConsultCount() {
      return consultCount;
    }

    public int getUserCount() {
      return userCount;
    }

    public int getUserWaitCount() {
      return userWaitCount;
    }

    public void setConsultCount(int consultCount) {
      this.consultCount = consultCount;
    }

    public void setUserCount(int userCount) {
      this.userCount = userCount;
    }

    public void setUserWaitCount(int userWaitCount) {
      this.userWaitCount = userWaitCount;
    }
  }

  public static class UserInfo {

    private String description;

    /**
     * Plain int with no range check.
     */
    private int level;

    /**
     * Read through isMobileEnabled, the JavaBeans form for boolean properties.
     */
    private boolean mobileEnabled;

    private String name;

    private String shortCut;

    private String userId;

    public String getDescription() {
      return description;
    }

    public int getLevel() {
      return level;
    }

    public String getName() {
      return name;
    }

    public String getShortCut() {
      return shortCut;
    }

    public String getUserId() {
      return userId;
    }

    public boolean isMobileEnabled() {
      return mobileEnabled;
    }

    public void setDescription(String description) {
      this.description = description;
    }

    public void setLevel(int level) {
      this.level = level;
    }

    public void setMobileEnabled(boolean mobileEnabled) {
      this.mobileEnabled = mobileEnabled;
    }

    public void setName(String name) {
      this.name = name;
    }

    public void setShortCut(String shortCut) {
      this.shortCut = shortCut;
    }

    public void setUserId(String userId) {
      this.userId = userId;
    }
  }
}
