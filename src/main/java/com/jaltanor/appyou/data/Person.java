/*
 * Base profile shared by the user and partner types: identity, demographic and search fields, a
 * picture list with a gender-based placeholder, and a location. setData fills everything from a
 * server Dict, clamping tallness and weight and putting the profile picture first in pics;
 * subclasses call it first and then parse their own keys. Equality rests on dbid alone.
 */
package com.jaltanor.appyou.data;

import com.jaltanor.appyou.R;
import com.jaltanor.appyou.base.C;
import com.jaltanor.appyou.utils.DateTime;
import com.jaltanor.appyou.utils.Dict;
import com.jaltanor.appyou.utils.List;

import java.util.Date;

public abstract class Person {
	public static enum Gender {MALE, FEMALE, BOTH};
	public static class Location {
		public double lat = 0;
		public double lon = 0;
		public Location(double lat, double lon) {
			super();
			this.lat = lat;
			this.lon = lon;
		}
		/**
		 * An exact 0,0 pair is treated as no location.
		 */
		public boolean isNull() {
			return lat == 0 && lon == 0;
		}
	}

	protected String dbid;
	protected String name;
	protected int age;
	protected DateTime birthdate;
	protected String email;
	protected Gender gender = Gender.MALE;
	protected Gender genderSearch = Gender.FEMALE;
	protected List<Img> pics = new List<Img>();
	protected String introduction;
	protected Location location;
	protected String city;
	protected String country;
	protected int tallness;
	protected int weight;
	protected List<Integer> chars = new List<Integer>();



	@Override public boolean equals(Object o) {
		// Any two Person instances with the same dbid are equal, even across subclasses, and two
		// with a null dbid are equal too.
		return o instanceof Person && (dbid == null ? ((Person)o).dbid == null : dbid.equals(((Person)o).dbid));
	}
	public String getDbid() {
		return dbid;
	}
	public void setDbid(String id) {
		this.dbid = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public int getAge() {
		return age;
	}
	public void setAge(int age) {
		this.age = age;
	}
	public DateTime getBirthdate() {
		return birthdate;
	}
	public void setBirthdate(DateTime birthdate) {
		this.birthdate = birthdate;
		updateAge();
	}
	/**
	 * Does nothing without a birthdate. Subtracts years and takes one off while this year's
	 * birthday is still ahead: born in month 6 on day 15, checked in month 6 on day 14 with a year
	 * difference of 24, gives 23.
	 */
	public void updateAge() {
		if (birthdate == null) return;
		DateTime now = new DateTime();
		int age = now.getYear() - birthdate.getYear();
		if (now.getMonth() < birthdate.getMonth() || now.getMonth() == birthdate.getMonth() && now.getDay() < birthdate.getDay()) age--;
		this.age = age;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public Gender getGender() {
		return gender;
	}
	public void setGender(Gender gender) {
		this.gender = gender;
	}
	public Gender getGenderSearch() {
		return genderSearch;
	}
	public void setGenderSearch(Gender genderSearch) {
		this.genderSearch = genderSearch;
	}
	public void setGenderSearch(String newGender) {
		// Compares against the localized R.string.male text; any other text gives FEMALE, so BOTH
		// is never chosen here.
		genderSearch = newGender.equals(C.S(R.string.male)) ? Gender.MALE : Gender.FEMALE;
	}
	public List<Img> getPics() {
		return pics;
	}
	public void setPics(List<Img> pics) {
		this.pics = pics != null ? pics : new List<Img>();
	}
	public Img getProfilePic() {
		// The first picture is the profile picture when setData found one; without pictures a
		// placeholder is used, the male one only for MALE and the female one for FEMALE and BOTH.
		return pics.size() > 0 ? pics.get(0) : Img.create(gender == Person.Gender.MALE ? R.drawable.profile_ph_ma : R.drawable.profile_ph_fe);
	}
	public String getIntroduction() {
		// Never returns null; a missing introduction reads as an empty string.
		return introduction != null ? introduction : "";
	}
	public void setIntroduction(String introduction) {
		this.introduction = introduction;
	}
	public Location getLocation() {
		return location;
	}
	public void setLocation(Location location) {
		this.location = location;
	}
	public void setLocation(double lat, double lon) {
		this.location = new Location(lat, lon);
	}
	public String getCity() {
		return city;
	}
	public void setCity(String city) {
		this.city = city;
	}
	public String getCountry() {
		return country;
	}
	public String getCountryLong() {
		// Treats country as a key into C.countries() and returns its value; setCountryLong does
		// the reverse lookup.
		return country == null ? "" : C.countries().getString(country);
	}
	public void setCountry(String country) {
		this.country = country;
	}
	public void setCountryLong(String country) {
		this.country = C.countries().getKeyForValue(country);
	}
	public int getTallness() {
		return tallness;
	}
	public void setTallness(int tall) {
		this.tallness = tall;
	}
	public int getWeight() {
		return weight;
	}
	public void setWeight(int weight) {
		this.weight = weight;
	}
	public List<Integer> getChars() {
		return chars;
	}
	public void setChars(List<Integer> chars) {
		this.chars = chars;
	}
	public String getNameWithAge() {
		return C.SF("%s, %d", name, age);
	}

	public void setData(Dict j) {
		dbid = j.getString("id");
		name = j.getString("username");
		age = j.getInt("age");
		birthdate = new DateTime(j.getString("birthdate"), DateTime.FORMAT.DASH_DATE, new Date(0));
		email = j.getString("email");
		// gender must be present, since equals is called on it; "m" gives MALE and anything else
		// FEMALE.
		gender = j.getString("gender").equals("m") ? Gender.MALE : Gender.FEMALE;

		// Without gender_search the opposite is assumed: a MALE profile searches FEMALE and any
		// other searches MALE.
		String gen = j.getString("gender_search");
		if (gen != null) genderSearch = gen.equals("m") ? Gender.MALE : Gender.FEMALE;
		else genderSearch = gender == Gender.MALE ? Gender.FEMALE : Gender.MALE;

		introduction = j.getString("introduction");
		city = j.getString("town");
		country = j.getString("country");
		// Clamped to 0..300, so 350 becomes 300 and -5 becomes 0; weight below works the same way.
		tallness = Math.min(300, Math.max(0, j.getInt("size")));
		weight = Math.min(300, Math.max(0, j.getInt("weight")));
		chars = j.getListOfInt("characteristics");

		//A location set before is kept; otherwise the one from the server is used.
		if (location == null) {
			location = new Location(j.getDouble("location_lat"), j.getDouble("location_lon"));
		}
		// pics is rebuilt on every call; the profile picture goes first so getProfilePic returns
		// it, and entries whose url is missing, not a String or empty are skipped.
		pics = new List<Img>();
		Dict prof_pic = j.getDict("profile_picture");
		if (prof_pic != null && prof_pic.get("url") instanceof String && prof_pic.getString("url").length() > 0) {
			pics.add(Img.create(j.getDict("profile_picture")));
		}
		if (j.getListOfDicts("pictures") != null) {
			for (Dict p : j.getListOfDicts("pictures")) {
				if (p.get("url") instanceof String && p.getString("url").length() > 0) {
					pics.add(Img.create(p));
				}
			}
		}
	}
}
