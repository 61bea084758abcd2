/*
 * Static shortcuts to the current user's profile data: each method passes its argument or result
 * unchanged to the same-named method on the object Me.it() returns, so callers need no reference
 * to that object. Only setData checks that object for null; every other call throws
 * NullPointerException if Me.it() returns null.
 */
package com.jaltanor.appyou.base;

import com.jaltanor.appyou.data.Img;
import com.jaltanor.appyou.data.Me;
import com.jaltanor.appyou.data.Partner;
import com.jaltanor.appyou.data.Person;
import com.jaltanor.appyou.utils.DateTime;
import com.jaltanor.appyou.utils.Dict;
import com.jaltanor.appyou.utils.List;

public class ME {

	/**
	 * No value is cached here; each call asks Me.it() again.
	 */
	public static String getDbid(){
		return Me.it().getDbid();
	}

	public static void setDbid(String dbid){
		Me.it().setDbid(dbid);
	}

	public static String getName() {
		return Me.it().getName();
	}

	public static void setName(String n){
		Me.it().setName(n);
	}

	/**
	 * setAge and setBirthdate forward independently, and this class never calls updateAge on its
	 * own.
	 */
	public static int getAge() {
		return Me.it().getAge();
	}

	public static void setAge(int age){
		Me.it().setAge(age);
	}

	public static DateTime getBirthdate() {
		return Me.it().getBirthdate();
	}

	public static void setBirthdate(DateTime dt){
		Me.it().setBirthdate(dt);
	}

    public static void updateAge() {
        Me.it().updateAge();
    }

	public static String getEmail() {
		return Me.it().getEmail();
	}

	public static void setEmail(String email){
		Me.it().setEmail(email);
	}

	public static Person.Gender getGender() {
		return Me.it().getGender();
	}

	public static void setGender(Person.Gender g){
		Me.it().setGender(g);
	}

	public static Person.Gender getGenderSearch() {
		return Me.it().getGenderSearch();
	}

	/**
	 * Two overloads: one takes a Person.Gender value and the other a String, each handed to the
	 * matching Me overload.
	 */
	public static void setGenderSearch(Person.Gender ge){
		Me.it().setGenderSearch(ge);
	}

	public static void setGenderSearch(String gSearch){
		Me.it().setGenderSearch(gSearch);
	}

	/**
	 * getPics returns the List<Img> obtained from Me, and setPics passes the caller's list on;
	 * whether either one copies the list is decided in Me.
	 */
	public static List<Img> getPics() {
		return Me.it().getPics();
	}

	public static void setPics(List<Img> p){
		Me.it().setPics(p);
	}

	/**
	 * This class offers no direct setter for the profile picture.
	 */
	public static Img getProfilePic(){
		return Me.it().getProfilePic();
	}

	public static String getIntroduction() {
		return Me.it().getIntroduction();
	}

	public static void setIntroduction(String intro){
		Me.it().setIntroduction(intro);
	}

	public static Person.Location getLocation(){
		return Me.it().getLocation();
	}

	public static void setLocation(Person.Location l){
		Me.it().setLocation(l);
	}

	/**
	 * Overload taking raw coordinates, passed on as two doubles rather than as a Person.Location.
	 */
	public static void setLocation(double latitude, double longitude){
		Me.it().setLocation(latitude, longitude);
	}

	public static String getCity() {
		return Me.it().getCity();
	}

	public static void setCity(String c){
		Me.it().setCity(c);
	}

	public static String getCountry() {
		return Me.it().getCountry();
	}

	/**
	 * getCountry/setCountry and getCountryLong/setCountryLong are separate pairs, forwarded to
	 * separate Me methods.
	 */
	public static String getCountryLong() {
		return Me.it().getCountryLong();
	}

	public static void setCountry(String c){
		Me.it().setCountry(c);
	}

	public static void setCountryLong(String c){
		Me.it().setCountryLong(c);
	}

	public static int getTallness() {
		return Me.it().getTallness();
	}

	public static void setTallness(int t){
		Me.it().setTallness(t);
	}

	public static int getWeight() {
		return Me.it().getWeight();
	}

	public static void setWeight(int w){
		Me.it().setWeight(w);
	}

	public static List<Integer> getChars(){
		return Me.it().getChars();
	}

	public static void setChars(List<Integer> chars){
		Me.it().setChars(chars);
	}

	/**
	 * getNameWithAge is read-only here; name and age are set through their own setters.
	 */
	public static String getNameWithAge(){
		return Me.it().getNameWithAge();
	}

	/**
	 * The token, pass and fbId values pass through as plain Strings, and this class adds no
	 * processing.
	 */
	public static String getToken() {
		return Me.it().getToken();
	}

	public static void setToken(String token){
		Me.it().setToken(token);
	}

	public static String getPass() {
		return Me.it().getPass();
	}

	public static void setPass(String pass){
		Me.it().setPass(pass);
	}

	public static String getFbId() {
		return Me.it().getFbId();
	}

	public static void setFbId(String fbId){
		Me.it().setFbId(fbId);
	}

	public static String getFbIdServer() {
		return Me.it().getFbIdServer();
	}

	public static void setFbIdServer(String fbIdServer){
		Me.it().setFbIdServer(fbIdServer);
	}

	public static DateTime getTimeOfLogin() {
		return Me.it().getTimeOfLogin();
	}

	public static void setTimeOfLogin(DateTime ts){
		Me.it().setTimeOfLogin(ts);
	}

	public static boolean isUploadNoticeShowed() {
		return Me.it().isUploadNoticeShowed();
	}

	public static void setUploadNoticeShowed(boolean shown){
		Me.it().setUploadNoticeShowed(shown);
	}

	/**
	 * getVip returns the Me.VIP_STATUS value, while isVip returns a boolean that Me computes.
	 */
	public static Me.VIP_STATUS getVip() {
		return Me.it().getVip();
	}

	public static boolean isVip() {
		return Me.it().isVip();
	}

	public static void setVip(Me.VIP_STATUS vip){
		Me.it().setVip(vip);
	}

	public static DateTime getFreeVipEndDate(){
		return Me.it().getFreeVipEndDate();
	}

	public static void setFreeVipEndDate(DateTime dt){
		Me.it().setFreeVipEndDate(dt);
	}

	/**
	 * Device tokens and chat partners are set as whole lists; there is no add or remove for single
	 * entries here.
	 */
	public static List<String> getDeviceTokens(){
		return Me.it().getDeviceTokens();
	}

	public static void setDeviceTokens(List<String> tokens){
		Me.it().setDeviceTokens(tokens);
	}

	public static List<Partner> getChatPartners(){
		return Me.it().getChatPartners();
	}

	public static void setChatPartners(List<Partner> chatPartners) {
		Me.it().setChatPartners(chatPartners);
	}

	public static Me.Unseens getUnseens(){
		return Me.it().getUnseens();
	}

	/**
	 * Asymmetric pair: setUnseens takes a raw Dict, while getUnseens returns a Me.Unseens.
	 */
	public static void setUnseens(Dict ds){
		Me.it().setUnseens(ds);
	}

	public static String getHashId() {
		return Me.it().getHashId();
	}

	/**
	 * The only null-guarded method: when Me.it() is null, the Dict is dropped without an error.
	 */
	public static void setData(Dict d) {
        if (Me.it() != null) {
            Me.it().setData(d);
        }
	}
}
