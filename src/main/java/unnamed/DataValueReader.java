package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class DataValueReader
{
	private DataValueReader() {
	}

	/**
	 * Lecture d'un entier dans le flux.
	 * 
	 * @param in stream
	 * @param type type de donnée (0 à 4)
	 * @return entier, 0 si le type est inconnu
	 * @throws IOException
	 */
	public static final int readValue(
		final DataInputStream in, final int type) throws IOException {
		// Codes 0 and 1 read unsigned byte and short, 2 and 3 signed byte and short, 4 a four-byte
		// int.
		switch (type) {
			case 0:
				return in.readUnsignedByte();
			case 1:
				return in.readUnsignedShort();
			case 2:
				return in.readByte();
			case 3:
				return in.readShort();
			case 4:
				return in.readInt();
		}
		// Unknown codes consume no bytes from the stream.
		return 0;
	}
}
