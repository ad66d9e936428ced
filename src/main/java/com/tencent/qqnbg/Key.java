/*
 * Reads a binary key table once from a stream. The table is a header holding the version, a screen
 * type checked to lie in 1..3, and a record count, followed by fixed 12-byte records. Each
 * record's unsigned 16-bit key indexes a 65536-slot array that holds its current version, which
 * getKeyVersion and isDisabled look up.
 */
package com.tencent.qqnbg;

import java.io.DataInputStream;
import java.io.InputStream;

public class Key {

	private class keyinfo {
		int key; // 键
		int ver; // 判断这个键指向的是哪个版本的可执行文件
	}

	public final static int SCREEN_ERROR = 999;
	/**
	 * Also the largest record count load accepts.
	 */
	private int MAX_KEY_COUNT = 0XFFFF;

	private keyinfo[] _allKeyInfos = null; // 所有密钥
	private int[] _keys = null; // 密钥数组
	private int _version = -1;
	private int _screenType = 0;

	public int getKeyVersion(int key) {
		try {
			if (null == _allKeyInfos)
				return -1;
			// A key outside 0..65535 throws and is caught, giving -1 like an unknown key.
			keyinfo ki = _allKeyInfos[key];
			if (null != ki)
				return ki.ver;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}

	public int[] getKeys() {
		return _keys;
	}

	public int getScreenType() {
		return _screenType;
	}

	public int getVersion() {
		return _version;
	}

	public boolean isDisabled(int key, int curVersion) {
		if (null == _allKeyInfos)
			return false;
		keyinfo ki = _allKeyInfos[key];
		// A key is disabled only when the caller's version is newer than the key's. For example, a
		// key at version 3 is disabled for curVersion 4 but not for 3, and unknown keys never are.
		if (null != ki && curVersion > ki.ver)
			return true;
		return false;
	}

	public void load(InputStream is) throws Exception {
		// Only one load is allowed per instance; a second call, or a null stream, throws.
		if (null != _allKeyInfos || null == is)
			throw new Exception("reload keys");
		DataInputStream dis = new DataInputStream(is);
		short ver = dis.readShort();
		_version = ver;
		byte uin_count = dis.readByte();
		// The count byte is signed, so stored values above 127 read as negative and no entries are
		// skipped.
		if (uin_count > 0) {
			for (int i = 0; i < uin_count; ++i)
				dis.readShort();
		}
		dis.readShort();
		dis.readShort();
		dis.readShort();
		short screen_type = dis.readShort();
		_screenType = screen_type;
		if (_screenType < 1 || _screenType > 3)
			_screenType = SCREEN_ERROR;
		dis.skipBytes(6);
		int count = dis.readInt();
		if (count > MAX_KEY_COUNT)
			throw new Exception();
		_keys = new int[count];
		_allKeyInfos = new keyinfo[MAX_KEY_COUNT + 1];
		// Each record is 12 bytes: key 2, type 1, customize 2, three version bytes, flag 2 and
		// modify 2. Only the key and the current version are kept.
		for (int i = 0; i < count; ++i) {
			_keys[i] = dis.readUnsignedShort();
			byte keyType = dis.readByte();
			short customize = dis.readShort();
			byte cur_ver = dis.readByte();
			byte lowest_ver = dis.readByte();
			byte highest_ver = dis.readByte();
			short flag = dis.readShort();
			short modify = dis.readShort();
			keyinfo k = new keyinfo();
			k.key = _keys[i];
			k.ver = cur_ver;
			_allKeyInfos[k.key] = k;
		}
	}

}
