// Stand-in for the recharge library's bundled codec: hands on to commons-codec.
package cn.m4399.recharge.thirdparty.codec.binary;

public class Base64 extends org.apache.commons.codec.binary.Base64 {
}
