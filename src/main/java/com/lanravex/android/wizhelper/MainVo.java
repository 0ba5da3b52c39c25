/*
 * Holds one flat set of login details: company, session and system ids, one relay endpoint,
 * service type, user fields and a result string. Each field has only a plain getter and setter
 * with no checks. Unset strings therefore read as null, and unset numbers and the flag read as 0
 * or false.
 */
package com.lanravex.android.wizhelper;

public class MainVo {

  private String companyName;

  private String countryCode;

  private String cpCode;

  /**
   * The session id and system id are separate strings, each set on its own.
   */
  private String loginSessionId;

  private String loginSystemId;

  private int maxSessionCount;

  /**
   * Read through isMobileEnable, the JavaBeans form for boolean properties.
   */
  private boolean mobileEnable;

  /**
   * A single relay ip/port pair; the port is an int with no range check and reads 0 until set.
   */
  private String relayServerIp;

  private int relayServerPort;

  private String result;

  private int serviceType;

  private String userId;

  private int userLevel;

  private String userName;

  public String getCompanyName() {
    return companyName;
  }

  public String getCountryCode() {
    return countryCode;
  }

  public String getCpCode() {
    return cpCode;
  }

  public String getLoginSessionId() {
    return loginSessionId;
  }

  public String getLoginSystemId() {
    return loginSystemId;
  }

  public int getMaxSessionCount() {
    return maxSessionCount;
  }

  public String getRelayServerIp() {
    return relayServerIp;
  }

  public int getRelayServerPort() {
    return relayServerPort;
  }

  public String getResult() {
    return result;
  }

  public int getServiceType() {
    return serviceType;
  }

  public String getUserId() {
    return userId;
  }

  public int getUserLevel() {
    return userLevel;
  }

  public String getUserName() {
    return userName;
  }

  public boolean isMobileEnable() {
    return mobileEnable;
  }

  public void setCompanyName(String companyName) {
    this.companyName = companyName;
  }

  public void setCountryCode(String countryCode) {
    this.countryCode = countryCode;
  }

  public void setCpCode(String cpCode) {
    this.cpCode = cpCode;
  }

  public void setLoginSessionId(String loginSessionId) {
    this.loginSessionId = loginSessionId;
  }

  public void setLoginSystemId(String loginSystemId) {
    this.loginSystemId = loginSystemId;
  }

  public void setMaxSessionCount(int maxSessionCount) {
    this.maxSessionCount = maxSessionCount;
  }

  public void setMobileEnable(boolean mobileEnable) {
    this.mobileEnable = mobileEnable;
  }

  public void setRelayServerIp(String relayServerIp) {
    this.relayServerIp = relayServerIp;
  }

  public void setRelayServerPort(int relayServerPort) {
    this.relayServerPort = relayServerPort;
  }

  public void setResult(String result) {
    this.result = result;
  }

  public void setServiceType(int serviceType) {
    this.serviceType = serviceType;
  }

  public void setUserId(String userId) {
    this.userId = userId;
  }

  public void setUserLevel(int userLevel) {
    this.userLevel = userLevel;
  }

  public void setUserName(String userName) {
    this.userName = userName;
  }
}
