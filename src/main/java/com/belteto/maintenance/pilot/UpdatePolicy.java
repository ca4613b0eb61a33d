/*
 * Checks an update before it is installed: source accepts only one HTTPS manifest address,
 * candidate throws unless the package is a newer build of the same id with a usable Android level,
 * size and hash, and sameSigner requires one identical signature on each side. hex renders bytes
 * as lowercase text in the same form candidate's hash check accepts.
 */
package com.belteto.maintenance.pilot;

import java.net.URI;
import java.security.MessageDigest;
import java.util.Locale;

public final class UpdatePolicy {
	/**
	 * 64 MiB, the largest installer size candidate allows.
	 */
	public static final long MAX_BYTES = 67_108_864L;
	private UpdatePolicy() {}

	public static URI source(String raw) throws Exception {
		URI uri = new URI(raw.trim());
		// An explicit port of 443 passes, the same as no port (-1).
		if (!"https".equals(uri.getScheme()) || uri.getHost() == null || uri.getUserInfo() != null ||
			uri.getRawQuery() != null || uri.getRawFragment() != null ||
			!"/updates/manifest.json".equals(uri.getRawPath()) ||
			uri.getPort() != -1 && uri.getPort() != 443) throw new Exception("Usá HTTPS y la ruta /updates/manifest.json, sin credenciales ni parámetros.");
		return uri;
	}

	public static void candidate(String expectedId, String candidateId, long installed,
		long candidate, int sdk, int minimumSdk, long size, String hash) throws Exception {
		// Equal versions fail, so reinstalling the current build is rejected.
		if (!expectedId.equals(candidateId) || candidate <= installed || candidate > 2_100_000_000L)
			throw new Exception("El instalador no es una versión nueva de esta aplicación.");
		if (minimumSdk < 24 || minimumSdk > sdk) throw new Exception("Esta versión requiere otra versión de Android.");
		if (size < 1 || size > MAX_BYTES || hash == null || !hash.matches("[a-f0-9]{64}")) throw new Exception("Tamaño o huella del instalador inválidos.");
	}

	public static boolean sameSigner(byte[][] installed, byte[][] candidate) {
		// Requiring exactly one signature per side rejects multi-signer sets; isEqual compares the
		// bytes without stopping at the first difference.
		return installed != null && candidate != null && installed.length == 1 && candidate.length == 1 &&
			MessageDigest.isEqual(installed[0], candidate[0]);
	}

	public static String hex(byte[] value) {
		StringBuilder result = new StringBuilder();
		// Masking with 0xff stops sign extension, so byte -1 becomes "ff", not "ffffffff".
		for (byte item : value) result.append(String.format(Locale.ROOT, "%02x", item & 0xff));
		return result.toString();
	}
}
