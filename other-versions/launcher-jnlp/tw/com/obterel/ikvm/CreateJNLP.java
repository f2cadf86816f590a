/*
 * Copies the classpath template test.jnlp into a given folder as a file deleted at JVM exit; main
 * is empty, so callers invoke createTemplate.
 */
package tw.com.obterel.ikvm;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class CreateJNLP {
	public static void main(String[] args) {
	}

	void createTemplate(String stunnelFolderDir) {
		String jnlp = "test.jnlp";
		CreateJNLP main = new CreateJNLP();
		Class utility = main.getClass();

		// The leading slash resolves the resource from the classpath root, not from this package.
		String urlPath = "/template/" + jnlp;

		File tempFile = new File(stunnelFolderDir + File.separator + jnlp);
		InputStream	src = null;
		try {
			src = utility.getResource(urlPath).openStream();
		} catch (IOException e) {
			e.printStackTrace();
		}
		doCreateTempFile(src, tempFile);

	}

	public static void doCreateTempFile(final InputStream src, final File TempFile) {
		byte[] temp = new byte[4194304];
		FileOutputStream out;
		int rc;
		try {
			out = new FileOutputStream(TempFile);
			// read returns -1 at end of stream, which ends the copy in 4 MiB chunks.
			while ((rc = src.read(temp)) > 0) {
				out.write(temp, 0, rc);
			}
			src.close();
			out.close();
			TempFile.deleteOnExit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
