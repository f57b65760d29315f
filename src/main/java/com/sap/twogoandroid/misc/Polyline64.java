package com.sap.twogoandroid.misc;

import com.sap.twogoandroid.model.ModelWayPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * Encoder/decoder for Polyline64 strings. Enhancement of Polyline encoding, which supports sub-meter
 * resolution.
 */
public class Polyline64 {
	/**
	 * Five decimal places are kept: 52.123456 scales to 5212345.6 and rounds to 5212346.
	 */
	private static final double COORD_TO_DOUBLE = 100000d;
	private static final int COORD_TO_INT = 100000;

	/**
	 * Six 5-bit chunks carry 30 bits. The widest folded delta is a 360 degree longitude step:
	 * 36000000, doubled to 72000000. That needs 27 bits, so it fits.
	 */
	private static final int N_CHUNKS = 6;
	/**
	 * Added to every chunk so each output char lies between 63 and 126.
	 */
	private static final int OFFSET_64 = 63;
	private static final int CHUNK_SIZE = 5;
	private static final int CHUNK_MASK = (1 << CHUNK_SIZE) - 1;
	private static final int CONT = 1 << CHUNK_SIZE;

	/**
	 * Encodes a polyline into a Polyline64 string.
	 *
	 * @param locs
	 *                way points of the polyline, may be null
	 * @return String representation of the given polyline.
	 */
	public static String encodePolyline64(List<ModelWayPoint> locs) {
		final String ERGEBNIS;
		if (locs == null) {
			ERGEBNIS = null;
		} else {
			final int N_LOCS = locs.size();
			// Sized for the worst case of six chars per coordinate, two coordinates per point.
			final StringBuilder SB = new StringBuilder(N_LOCS * 2 * N_CHUNKS);
			// Coordinates are stored as deltas from the previous point, starting at 0. The decoder
			// must start from the same zeros.
			int currentLat = 0;
			int currentLon = 0;
			int[] chunks = new int[N_CHUNKS];
			for (int l = 0; l < N_LOCS; ++l) {
				ModelWayPoint loc = locs.get(l);
				for (boolean isLat : IS_LATS) {
					final int COORD_DIFF;
					if (isLat) {
						final int LAT_NEW = intCoord(loc.latitude);
						COORD_DIFF = LAT_NEW - currentLat;
						currentLat = LAT_NEW;
					} else {
						final int LON_NEW = intCoord(loc.longitude);
						COORD_DIFF = LON_NEW - currentLon;
						currentLon = LON_NEW;
					}
					boolean negative = COORD_DIFF < 0;
					// Folds the sign into the low bit: -3 becomes -6, inverted to 5; +3 becomes 6.
					int coord = COORD_DIFF << 1;
					if (negative) {
						coord = ~coord;
					}
					// Stays 0 for a zero delta, so a zero still emits exactly one char, value 63.
					int lastChunkOfCoord = 0;
					for (int itChunk = 0; itChunk < N_CHUNKS; ++itChunk) {
						chunks[itChunk] = coord & CHUNK_MASK;
						if (chunks[itChunk] != 0) {
							lastChunkOfCoord = itChunk;
						}
						coord >>= CHUNK_SIZE;
					}
					for (int itChunk = 0; itChunk <= lastChunkOfCoord; ++itChunk) {
						int chunk;
						// Chunks go out lowest bits first. Every chunk but the last carries the
						// continuation bit.
						if (itChunk != lastChunkOfCoord) {
							chunk = chunks[itChunk] | CONT;
						} else {
							chunk = chunks[itChunk];
						}
						chunk += OFFSET_64;
						SB.append((char) chunk);
					}
				}
			}
			ERGEBNIS = SB.toString();
		}
		return ERGEBNIS;
	}

	/**
	 * Latitude is always handled before longitude. Decoding reads in the same order.
	 */
	private static final boolean[] IS_LATS = { true, false };

	/**
	 * Decodes a Polyline64 string.
	 *
	 * @param s
	 *                encoded polyline, may be null
	 * @return Polyline as list of locations.
	 */
	public static List<ModelWayPoint> decodePolyline64(String s) {
		final List<ModelWayPoint> ERGEBNIS;
		if (s == null) {
			ERGEBNIS = null;
		} else {
			ERGEBNIS = new ArrayList<ModelWayPoint>();
			int currentLat = 0;
			int currentLon = 0;
			int[] iRef = { 0 };
			int l = s.length();
			// Each pass reads one latitude and one longitude. A string ending mid-pair makes
			// charAt throw StringIndexOutOfBoundsException. An empty string gives an empty list.
			while (iRef[0] < l) {
				ModelWayPoint wp = new ModelWayPoint();
				currentLat = coord(currentLat, s, iRef);
				wp.latitude = doubleCoord(currentLat);
				currentLon = coord(currentLon, s, iRef);
				wp.longitude = doubleCoord(currentLon);
				wp.type = ModelWayPoint.Type.implicit;
				ERGEBNIS.add(wp);
			}
		}
		return ERGEBNIS;
	}

	/**
	 * Reads the next encoded difference starting at iRef[0] (advancing it) and adds it to the given
	 * previous coordinate.
	 */
	private static final int coord(int coord, String s, int[] iRef) {
		final int ERGEBNIS;
		int bits = 0;
		{
			int tmp;
			int i = 0;
			// Keeps reading while a chunk has the continuation bit, which means its value is 32 or
			// more.
			do {
				tmp = s.charAt(iRef[0]++) - OFFSET_64;
				bits |= (tmp & CHUNK_MASK) << i;
				i += CHUNK_SIZE;
			} while (tmp >= CONT);
		}
		// An odd value undoes the sign folding: 5 gives ~2, which is -3.
		if ((bits & 1) != 0) {
			ERGEBNIS = ~(bits >> 1) + coord;
		} else {
			ERGEBNIS = (bits >> 1) + coord;
		}
		return ERGEBNIS;
	}

	/**
	 * Converts the given coordinate value to its fixed-point int representation.
	 *
	 * @param coord
	 *                coordinate to convert
	 * @return fixed-point int value of the given coordinate
	 */
	private static final int intCoord(double coord) {
		// Math.round returns a long. The int cast holds for degrees within ±180.
		return (int) Math.round(COORD_TO_DOUBLE * coord);
	}

	/**
	 * Converts a fixed-point int coordinate back into a double value.
	 *
	 * @param coord
	 *                coordinate to convert
	 * @return converted coordinate
	 */
	private static final double doubleCoord(int coord) {
		return coord / COORD_TO_DOUBLE;
	}
}
