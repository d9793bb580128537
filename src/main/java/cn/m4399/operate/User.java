/*
 * Immutable holder for a user's uid, name, nick and state, which SDK callbacks pass to the game.
 * The no-arg form fills all four with empty strings, and toString prints them in that same order,
 * e.g. "User: [, , , ]".
 */
package cn.m4399.operate;

/**
 * 登录用户的基本信息，通过登录、初始化等回调交给游戏。
 */
public class User {

    private String uid;
    private String name;
    private String nick;
    private String state;

    /**
     * 未登录时的空用户，各字段为空串
     */
    public User() {
        this("", "", "", "");
    }

    public User(String uid, String name, String nick, String state) {
        this.uid = uid;
        this.name = name;
        this.nick = nick;
        this.state = state;
    }

    public String getUid() {
        return uid;
    }

    public String getName() {
        return name;
    }

    public String getNick() {
        return nick;
    }

    public String getState() {
        return state;
    }

    @Override
    public String toString() {
        return "User: [" + uid + ", " + name + ", " + nick + ", " + state + "]";
    }
}
