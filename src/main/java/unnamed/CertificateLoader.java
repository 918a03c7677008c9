/*
 * Builds one DeviceEntry per .p12 file in the certificates folder. It pairs each file with its
 * .pem CA file and an optional password file, both read as whole UTF-8 text. An entry that cannot
 * be read is logged and skipped, and the rest are still returned.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

/**
 * Reads the certificate entries from <external files dir>/certificates/. Each NAME.p12 (client key)
 * needs NAME.pem (the radio's CA certificate); NAME.password, when present, holds the PKCS#12
 * password, otherwise the login screen asks for it.
 */
public class CertificateLoader {

	public static Collection<DeviceEntry> load(Context context) {
		ArrayList<DeviceEntry> entries = new ArrayList<DeviceEntry>();
		File folder = new File(context.getExternalFilesDir(null), "certificates");
		File[] files = folder.listFiles();
		// listFiles returns null when the folder is missing or is not a directory, and the result
		// is then an empty list.
		if (files == null) {
			Log.d("CertificateLoader", "No certificate folder " + folder);
			return entries;
		}
		// Sorted by file name, so entries come out in filename order.
		Arrays.sort(files);
		for (File p12 : files) {
			String name = p12.getName();
			if (!name.endsWith(".p12")) {
				continue;
			}
			// "radio1.p12" gives the label "radio1".
			String label = name.substring(0, name.length() - 4);
			try {
				// A missing .pem throws FileNotFoundException, an IOException, so that certificate
				// is logged and skipped.
				String caCertificate = read(new File(folder, label + ".pem"));
				File passwordFile = new File(folder, label + ".password");
				// Trimmed so that a trailing newline in the file is not part of the password. Null
				// tells the login screen to ask for it.
				String password = passwordFile.isFile() ? read(passwordFile).trim() : null;
				entries.add(new DeviceEntry(label, p12.getAbsolutePath(), caCertificate, password));
			} catch (IOException e) {
				Log.e("CertificateLoader", "Skipping certificate " + label, e);
			}
		}
		return entries;
	}

	private static String read(File file) throws IOException {
		FileInputStream in = new FileInputStream(file);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			// The whole file is decoded as UTF-8 only after every byte has been read.
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
