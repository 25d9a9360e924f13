// Stand-in for the Twitter service, used by this project's tests and its start command (not the real service).
// What the stand-in keeps in memory: users, statuses, uploaded media, lists; and the plain PNG profile images.
package twitterstub;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

final class Model {
	private Model() {
	}

	static final class User {
		final long id;
		final String screenName;
		final long created = System.currentTimeMillis();
		String name;
		String description = "";
		String location = "";
		String url;
		boolean prot;
		int statuses;
		/** Ids in the order the relation began. */
		final LinkedHashSet<Long> following = new LinkedHashSet<>();
		final LinkedHashSet<Long> followers = new LinkedHashSet<>();
		final LinkedHashSet<Long> blocking = new LinkedHashSet<>();
		final LinkedHashSet<Long> favs = new LinkedHashSet<>();

		User(long id, String screenName) {
			this.id = id;
			this.screenName = screenName;
			this.name = screenName;
		}
	}

	static final class Media {
		final long id;
		final byte[] data;
		final String type;
		final int w;
		final int h;

		Media(long id, byte[] data, String type) {
			this.id = id;
			this.data = data;
			this.type = type == null ? "image/png" : type;
			boolean png = data.length > 24 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G';
			this.w = png ? be(data, 16) : 0;
			this.h = png ? be(data, 20) : 0;
		}
	}

	static final class Status {
		final long id;
		final User user;
		final String text;
		final String source;
		final long created = System.currentTimeMillis();
		/** The original, for a retweet. */
		Status rt;
		long replyId;
		User replyUser;
		Media media;
		final LinkedHashSet<Long> favBy = new LinkedHashSet<>();
		/** Retweeter id to the id of the retweet. */
		final LinkedHashMap<Long, Long> rts = new LinkedHashMap<>();

		Status(long id, User user, String text, String source) {
			this.id = id;
			this.user = user;
			this.text = text;
			this.source = source;
		}

		Status orig() {
			return rt != null ? rt : this;
		}
	}

	static final class Lst {
		final int id;
		final String name;
		final String slug;
		final User owner;
		final long created = System.currentTimeMillis();
		final LinkedHashSet<Long> members = new LinkedHashSet<>();

		Lst(int id, String name, User owner) {
			this.id = id;
			this.name = name;
			this.owner = owner;
			this.slug = name.toLowerCase().replaceAll("[^a-z0-9_]+", "-");
		}
	}

	static int be(byte[] b, int at) {
		return (b[at] & 255) << 24 | (b[at + 1] & 255) << 16 | (b[at + 2] & 255) << 8 | (b[at + 3] & 255);
	}

	/** One colour per user, told apart by id. */
	static final int[] PALETTE = {0xE53935, 0x1E88E5, 0x43A047, 0xFB8C00, 0x8E24AA, 0x00ACC1, 0xFDD835, 0x6D4C41};

	/** A size x size PNG of one colour. */
	static byte[] png(int rgb, int size) {
		try {
			ByteArrayOutputStream pixels = new ByteArrayOutputStream();
			try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
				for (int y = 0; y < size; y++) {
					z.write(0);
					for (int x = 0; x < size; x++) {
						z.write(rgb >> 16);
						z.write(rgb >> 8);
						z.write(rgb);
					}
				}
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(new byte[] {(byte) 137, 'P', 'N', 'G', 13, 10, 26, 10});
			ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(ihdr);
			d.writeInt(size);
			d.writeInt(size);
			d.write(new byte[] {8, 2, 0, 0, 0});
			chunk(out, "IHDR", ihdr.toByteArray());
			chunk(out, "IDAT", pixels.toByteArray());
			chunk(out, "IEND", new byte[0]);
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		DataOutputStream d = new DataOutputStream(out);
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		d.writeInt(data.length);
		d.write(t);
		d.write(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		d.writeInt((int) crc.getValue());
	}
}
