/*
 * Turns menu identifiers into strings over a fixed alphabet and back again. encode picks a
 * rotation amount, either from the two numeric fields of SYSMENU-n-n-... ids or from a sum of
 * character positions, and encode0 maps each byte through the rotated alphabet. Non-matching text
 * shorter than minLen is first padded by encode2, and its output is marked with a leading '1'.
 * decode dispatches on that leading '1' to decode2 or decode0, which undo the same steps, and
 * returns its input unchanged when anything fails.
 */
package com.ixvito.eip.util;

import com.ixvito.base.log.Logger;
import com.ixvito.base.log.LoggerFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class MenuUrlEncoder {

	private static final Logger log = LoggerFactory.getLogger(MenuUrlEncoder.class);
	
	/**
	 * Both tables must stay as they are: a string only decodes with the same pair, so changing
	 * either breaks every string already produced.
	 */
	private static final String DECODE_SRC = "vmU6kFQbpGAzetHR1uCKjJ4fahYBnIiywcEl8ZDd7OVLosWN3gS5PM-2T9x0Xqr";
	private static final String ENCODE_SRC = "VZ8a2krHPwOBL9c4ifo6pQgxEdszNhWuSjnDJCmq5bT3IyXlFARM7vUtGYKe";
	/**
	 * Equals '1'; encode0 writes '1' for one overflow step and '0' for two, and decode0 treats any
	 * byte at or below this as such a marker.
	 */
	private static final char overChar = '0' + 1;
	
	
	private static final int minLen = 20;
	
	public static String encode(String src){
		byte[] bytes = src.getBytes();
		int time = 0;
		
		// For an id like SYSMENU-1009-003-TW the rotation comes from the two numbers joined:
		// parseInt("1009003") = 1009003, which is then reduced modulo the ENCODE_SRC length.
		boolean match = Pattern.matches("^SYSMENU-[0-9]+-[0-9]+-.+$", src);
		if(!match){
			for(byte byt : bytes){
				// Characters absent from DECODE_SRC add -1 here, since indexOf returns -1 for
				// them.
				time += DECODE_SRC.indexOf(byt);
			}
		}else{
			String[] parts = src.split("-", -1);
			time = Integer.parseInt(parts[1]+parts[2]);
		}
		time %= ENCODE_SRC.length();

		String result = null;
		// Matching ids are never padded, whatever their length.
		if(match){
			result = encode0(bytes,time);
		}else{
			int dLen = minLen - src.length();
			if(dLen<=0){
				result = encode0(bytes,time);
			}else{
				// short values are padded up to a fixed length
				result = encode2(src,time,dLen);
			}
		}
		return result;
	}

	public static String decode(String src){
		try{
			// Only encode2 output is built to begin with '1'; anything else is read as encode0
			// output.
			boolean flag = (src.charAt(0) == '1');
			String result = null;
			if(flag){
				result = decode2(src);
			}else{
				result = decode0(src);
			}
			return result;
		}catch(Exception ex){
			log.error("Cannot decode '"+src+"'",ex);
			return src;
		}
	}
	
	private static String encode0(byte[] bytes,int time) {
		StringBuilder sb = new StringBuilder();
		// The first output char records the rotation, so decode0 can rebuild the same rotated
		// alphabet.
		sb.append(ENCODE_SRC.charAt(time));
		String encodeSrc = (ENCODE_SRC.substring(time)) + (ENCODE_SRC.substring(0, time));
		for(int i = 0 ; i<bytes.length ; i++){
			byte byt = bytes[i];
			int idx = DECODE_SRC.indexOf(byt);
			// j counts the full alphabet lengths the index exceeds: with length n, idx = n + 3
			// gives j = 1, a '1' marker, then the char at 3.
			int j = idx/encodeSrc.length();
			if(j>0){
				// marker char for indexes beyond the rotated alphabet length
				sb.append((char)(overChar-j+1));
			}
			idx %= encodeSrc.length();
			sb.append(encodeSrc.charAt(idx));
		}
		return sb.toString();
	}
	
	private static String decode0(String src) {
		byte[] bytes = src.getBytes();
		int time = ENCODE_SRC.indexOf(bytes[0]);
		String encodeSrc = (ENCODE_SRC.substring(time)) + (ENCODE_SRC.substring(0, time));
		StringBuilder sb = new StringBuilder();
		int i = 1;
		while( i < bytes.length){
			byte byt = bytes[i];
			int over = 0;
			// A marker adds its step count times the alphabet length to the next char's index and
			// consumes that next char.
			if(byt <= overChar){
				int j = overChar - byt + 1;
				over += j * encodeSrc.length();
				i++;
				byt = bytes[i];
			}
			int idx = encodeSrc.indexOf(byt);
			idx += over;
			char ch = DECODE_SRC.charAt(idx);
			sb.append(ch);
			i++;
		}
		return sb.toString();
	}
	

	private static String encode1(String src,int time,int dLen) {
		int gLen = 17;
		int head = time % dLen;
		int tail = gLen - head - src.length();
		char c1 = ENCODE_SRC.charAt(head);
		char c2 = ENCODE_SRC.charAt(src.length());
		
		int k = time % minLen;
		src = DECODE_SRC.substring(k, k+head) + src + DECODE_SRC.substring(k+head, k+head+tail);
		String result = encode0(src.getBytes(),time);
		result = '1' + "" + c1 + "" + c2 + "" + result;
		return result;
	}
	
	private static String decode1(String src) {
		String result = decode0(src.substring(3));
		int i = ENCODE_SRC.indexOf(src.charAt(1));
		int j = ENCODE_SRC.indexOf(src.charAt(2));
		result = result.substring(i,i+j);
		return result;
	}
	
	
	private static String encode2(String src,int time,int dLen) {
		int gLen = 17;
		// Padding is 17 minus the length chars of ENCODE_SRC from time, wrapping via sub; for
		// "test" that is 13 chars, so 17 chars are encoded.
		String padding = sub(ENCODE_SRC,time,gLen-src.length());
		byte[] bytes = padding.getBytes();
		int time2 = 0;
		for(byte byt : bytes){
			time2 += DECODE_SRC.indexOf(byt);
		}
		time2 %= ENCODE_SRC.length();

		src = padding+src;
		String result = encode0(src.getBytes(),time);
		// Padded length minus padding length gives the original length, 4 for "test", stored as
		// the ENCODE_SRC char at that index.
		char c1 = ENCODE_SRC.charAt(src.length()-padding.length());
		char c2 = ENCODE_SRC.charAt(time2);
		// '1' + original length + encoded text + padding checksum
		result = '1' + "" + c1 + result + c2;
		return result;
	}
	
	private static String decode2(String src) {
		// j is the original length read back; the final char is the padding checksum and is left
		// out of decoding.
		int j = ENCODE_SRC.indexOf(src.charAt(1));
		String secendSrc = decode0(src.substring(2,src.length()-1));
		String result = secendSrc.substring(0,secendSrc.length()-j);
		byte[] bytes = result.getBytes();
		int time2 = 0;
		for(byte byt : bytes){
			time2 += DECODE_SRC.indexOf(byt);
		}
		time2 %= ENCODE_SRC.length();		
		char c2 = ENCODE_SRC.charAt(time2);
		// If the recomputed padding checksum differs from the stored one, a 20-char slice of
		// ENCODE_SRC is returned instead of the text.
		if(c2 != src.charAt(src.length()-1)){
			result = sub(ENCODE_SRC,time2,minLen);
		}else{
			result = secendSrc.substring(secendSrc.length()-j);
		}
		return result;
	}
	
	/**
	 * Wraps to the front: with source length L, start L-2 and len 5 give the last 2 chars plus the
	 * first 3.
	 */
	private static String sub(String source,int start,int len){
		if(start+len<=source.length())
			return source.substring(start,start+len);
		else{
			return source.substring(start)+source.substring(0,start+len-source.length());
		}
	}
	
	/**
	 * Prints each sample, its encoding and its decoding as a round-trip check.
	 */
	public static void main(String[] args) {
		test("SYSMENU-1009-003-TW");
		test("SYSMENU-1308-0009-TW");
		test("DomainSettings");
		test("test");
		test("good");
		test("goodDayAllTheTimeLuckyForever");
		
	}
	
	private static void test(String src){
		System.out.println("------");
		System.out.println(src);
		String ecd = encode(src);
		System.out.println(ecd);
		String dcd = decode(ecd);
		System.out.println(dcd);
	}

	private static void generate_code_src() {
		String s = "23456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
		List<Character> list = new ArrayList<Character>();
		for(int i=0 ; i<s.length() ; i++){
			list.add(s.charAt(i));
		}
		StringBuilder sb = new StringBuilder();
		while(list.size()>0){
			int x = (int)(Math.random() * list.size());
			if(x>=list.size()) x = list.size();
			sb.append(list.remove(x).charValue());
		}
		System.out.println(sb.toString());
	}
	
	private static void getOrigin(String s){
		byte[] bytes = s.getBytes();
		Arrays.sort(bytes);
		System.out.println(new String(bytes));
		
	}
}
