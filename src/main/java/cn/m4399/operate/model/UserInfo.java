/*
 * Carries the logged-in user's identity, token, server and account type. An instance is built
 * field by field, from a login JSON response, or from a Parcel. The JSON constructor takes the
 * account type from the user info currently held by SDKEnvironment, not from the response.
 * writeToParcel and the Parcel constructor share one ten-field order, and CREATOR lets Android
 * rebuild instances from a Parcel. getUser exposes a reduced User view.
 */
package cn.m4399.operate.model;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

import cn.m4399.operate.User;
import cn.m4399.operate.provider.SDKEnvironment;
import cn.m4399.recharge.utils.common.StringUtils;

import org.json.JSONObject;

/**
 * User information after login.
 */
public class UserInfo implements Parcelable {
	private String state;
	private String code;
	private String name;
	private String nick;
	private String uid;
	private String bindedPhone;
	private String server;
	private String avatar;
	private String accessToken;
	private String accountType;

	public final static String ACCOUNT_TYPE_4399 = "4399";
	public final static String ACCOUNT_TYPE_QQ = "qq";
	public final static String ACCOUNT_TYPE_SINA_WEIBO = "weibo";
	public final static String ACCOUNT_TYPE_UNKNOW = "unknow";

	/**
	 * Going through setAccountType normalizes the account type to one of the four constants; a
	 * null accountType would throw inside getAccountTypeByString when toLowerCase is called.
	 */
	public UserInfo(String state, String code, String name, String nick,
			String uid, String bindedPhone, String server, String avatar,
			String accessToken, String accountType) {
		setState(state);
		setCode(code);
		setName(name);
		setNick(nick);
		setUid(uid);
		setBindedPhone(bindedPhone);
		setServer(server);
		setAvatar(avatar);
		setAccessToken(accessToken);
		setAccountType(accountType);
	}

	public UserInfo(JSONObject json, String server) {
		state = json.optString("state");
		code = json.optString("code");
		// isNull is true both when the key is absent and when it holds JSON null, so name, nick,
		// bindedPhone and avatar become "" in either case; state, code, uid and access_token have
		// no such guard.
		name = json.isNull("username") ? "" : json.optString("username");
		nick = json.isNull("nick") ? "" : json.optString("nick", "");
		uid = json.optString("uid");
		bindedPhone = json.isNull("bindedphone") ? "" : json
				.optString("bindedphone");
		avatar = json.isNull("avatar_middle") ? "" : json
				.optString("avatar_middle");
		accessToken = json.optString("access_token");
		// This value is assigned directly, so it skips the normalization that setAccountType
		// applies.
		accountType = SDKEnvironment.getInstance().getUserInfo()
				.getAccountType();
		// The server is not part of the JSON response; the caller supplies it.
		this.server = server;
	}
	
	@SuppressLint("DefaultLocale")
	private String getAccountTypeByString(String accountType) {
		// Matching ignores case: "QQ" lowercases to "qq" and maps to ACCOUNT_TYPE_QQ, while
		// "wechat" falls through to ACCOUNT_TYPE_UNKNOW. toLowerCase uses the default locale,
		// which the DefaultLocale lint check flags.
		if (accountType.toLowerCase().equals(ACCOUNT_TYPE_4399))
			return ACCOUNT_TYPE_4399;
		else if (accountType.toLowerCase().equals(ACCOUNT_TYPE_QQ))
			return ACCOUNT_TYPE_QQ;
		else if (accountType.toLowerCase().equals(ACCOUNT_TYPE_SINA_WEIBO))
			return ACCOUNT_TYPE_SINA_WEIBO;
		else
			return ACCOUNT_TYPE_UNKNOW;
	}

	/**
	 * Reads the ten strings in exactly the order writeToParcel writes them; reordering either side
	 * shifts every field into the wrong slot.
	 */
	public UserInfo(Parcel source) {
		state = source.readString();
		code = source.readString();
		name = source.readString();
		nick = source.readString();
		uid = source.readString();
		bindedPhone = source.readString();
		server = source.readString();
		avatar = source.readString();
		accessToken = source.readString();
		accountType = source.readString();
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNick() {
		return nick;
	}

	public void setNick(String nick) {
		this.nick = nick;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getBindedPhone() {
		return bindedPhone;
	}

	public void setBindedPhone(String bindedPhone) {
		this.bindedPhone = bindedPhone;
	}

	public String getServer() {
		return server;
	}

	public void setServer(String server) {
		this.server = server;
	}

	/**
	 * The object of user simple information, just login successfully.
	 * 
	 * @return {@code User} User information data.
	 */
	public User getUser() {
		// Builds a new User on each call from uid, name, nick and state only.
		return new User(uid, name, nick, state);
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getAccountType() {
		// The JSON and Parcel constructors bypass setAccountType, so the field can be empty here;
		// in that case the unknown type is reported instead.
		if(StringUtils.isEmpty(accountType)){
			return ACCOUNT_TYPE_UNKNOW;
		}
		return accountType;
	}

	public void setAccountType(String accountType) {
		this.accountType = getAccountTypeByString(accountType);
	}

	@Override
	public String toString() {
		return "UserInfo: [" + getState() + ", " + getCode() + ", "
				+ getName() + ", " + getNick() + ", " + getUid() + ", "
				+ getBindedPhone() + ", " + getServer() + ", " + getAvatar()
				+ ", " + getAccessToken() + "," + getAccountType() + "]";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order here must match the read order in the Parcel constructor.
		dest.writeString(state);
		dest.writeString(code);
		dest.writeString(name);
		dest.writeString(nick);
		dest.writeString(uid);
		dest.writeString(bindedPhone);
		dest.writeString(server);
		dest.writeString(avatar);
		dest.writeString(accessToken);
		dest.writeString(accountType);
	}

	/**
	 * Do deserialize for {@code UserInfo} object.
	 */
	public static final Parcelable.Creator<UserInfo> CREATOR = new Parcelable.Creator<UserInfo>() {

		public UserInfo createFromParcel(Parcel src) {
			return new UserInfo(src);
		}

		public UserInfo[] newArray(int size) {
			return new UserInfo[size];
		}
	};
}
