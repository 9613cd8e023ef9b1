/*
 * Holds one named dispense configuration and converts it between four forms: two layouts of valve
 * byte arrays, XML for the settings file, and an Android Parcel. A configuration is a ratio, a
 * carbonation flag and a list of sizes. The ratio is kept in twentieths, so mRatio/20 is the shown
 * value, while counts2Ratio works in hundredths from 200 to 1200, and each conversion rescales
 * between the two. The 22-value layout stores volumes as 16-bit counts derived from the ratio and
 * BlueManager's ratio table. The 38-value layout stores 32-bit oz/1024 values, and both byte
 * writers read the first four sizes in current list order.
 */
package com.calbetro.volumetric.dom;

import android.os.Parcel;
import android.os.Parcelable;

import com.calbetro.volumetric.UtilityHelper;
import com.calbetro.volumetric.btle.BlueManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class ConfigDocument implements Parcelable {
	/**
	 * True for configs built from XML values; carried through clone and Parcel.
	 */
	private boolean isSaved = false;
	private String  mName = "";
	/**
	 * Ratio in twentieths: 91 means 4.55.
	 */
	private int		mRatio = 0;
	private boolean mCarb = false;
	public ArrayList<SizeDocument> sizes = null;
	
	public ConfigDocument() {
		this.sizes = new ArrayList<SizeDocument>(4);
	}
	/**
	 * Reads the fields in exactly the order writeToParcel writes them, so a change to one must be
	 * mirrored in the other.
	 */
	private ConfigDocument(Parcel in) {
		isSaved = in.readInt() > 0;
		mName = in.readString();
		mRatio = in.readInt();
		mCarb = in.readInt() > 0;
		
		int size = in.readInt();
		sizes = new ArrayList<SizeDocument>(size);
		for (int i = 0; i < size; i++) {
			SizeDocument aSize = new SizeDocument();
			aSize.mName = in.readString();
			aSize.mVolume = in.readInt();
			aSize.mSettle = in.readInt();
			aSize.mTopoff = in.readInt();
			sizes.add(aSize);
		}
	}
	/**
	 * Builds from flattened XML child values. The ratio is parsed as a double and truncated, carb
	 * is true for any value above 0, and missing keys keep their defaults. Sizes start empty and
	 * are filled by the caller.
	 */
	public ConfigDocument(HashMap<String, String> nodeValues) {
		this.sizes = new ArrayList<SizeDocument>(4);
		
		if (nodeValues.containsKey("name")) this.mName = nodeValues.get("name");
		if (nodeValues.containsKey("ratio")) this.mRatio = (int)Double.parseDouble(nodeValues.get("ratio"));
		if (nodeValues.containsKey("carb")) this.mCarb = (Double.parseDouble(nodeValues.get("carb")) > 0);
		this.isSaved = true;
	}
	
	/**
	 * Decodes a block read from the valve. A length of exactly 22 selects the old layout and any
	 * other length the new one, which reads 38 values. Sizes are named Small to Extra Large in
	 * slot order.
	 */
	public ConfigDocument(int[] data) {
		mName = "Valve";
		sizes = new ArrayList<SizeDocument>(4);
		int theRatio = 0;
		int version = 0;
		int i = 0;
		SizeDocument aSize = null;
		String[] sizeNames = new String[4];
		
		sizeNames[0] = "Small";
		sizeNames[1] = "Medium";
		sizeNames[2] = "Large";
		sizeNames[3] = "Extra Large";
		theRatio = data[0];
		version = data[1];
		// A cleared 0x80 bit means carbonated; both byte writers set the bit the same way.
		mCarb = (version & 0x80) == 0;
		
		if (data.length == 22) {
			// Original spec: volumes are stored as ratio-scaled counts
			boolean isSingle = (version & 0x20) > 0;
			// With bit 0x20 set the stored count is half the real one, so it is doubled back;
			// getOldBytes halves it for ratios above 9.00.
			theRatio = isSingle? theRatio*2 : theRatio;
			mRatio = theRatio;
				
			List<Integer> ratioTable = BlueManager.getInstance().ratioTable;
			int[] ratios = new int[ratioTable.size()];
			for (i = 0; i < ratios.length; i++) ratios[i] = ratioTable.get(i).intValue();
			
			// counts2Ratio gives hundredths, e.g. 455; fratio is then 4.55, and 455/5 = 91
			// twentieths.
			mRatio = counts2Ratio(mRatio, ratios);
			double fratio = mRatio / 100.0;
			mRatio = (mRatio/5);
			int index = 2;
			

			// Five values per size: pour low and high byte, settle in fifths of a second, topoff
			// low and high byte.
			for (i = 0; i < 4; i++) {
				int pourLo = data[index++];
				int pourHi = data[index++];
				int settle = data[index++];
				int topLo = data[index++];
				int topHi = data[index++];
				
				double counts = pourLo + (pourHi*256);
		        // Inverse of the getOldBytes formula: counts/358 scaled by (1+r)/r, stored as
		        // ounces*1024 truncated.
		        double ounces = counts/358.0 * ((1 + fratio)/fratio);
		        aSize = new SizeDocument(sizeNames[i]);
				aSize.setVolumeWithOz1024((int)(ounces*1024));
				aSize.setSettleWithSeconds(settle/5.0);
				counts = topLo + (topHi*256);
		        // A zero settle or a zero topoff clears both, so a topoff is not kept without a
		        // settle time.
		        if ((settle == 0) || (counts == 0)) {
		        	aSize.setSettleWithSeconds(0.0);
		        	aSize.setTopoffWithOz1024(0);
		        } else {
		        	ounces = counts/358.0 * ((1 + fratio)/fratio);
		        	aSize.setTopoffWithOz1024((int)(ounces*1024));
		        }
			    sizes.add(aSize);
			}
		} else {
			// New spec: volumes are stored as 32-bit oz/1024 values
			mRatio = theRatio;
			int index = 2;
			// Nine values per size: four little-endian pour bytes, settle, then four little-endian
			// topoff bytes; 0x00,0x28,0,0 gives 0x2800 = 10240, i.e. 10 oz.
			for (i = 0; i < 4; i++) {
				int pourLL = data[index++];
				int pourLH = data[index++];
				int pourHL = data[index++];
				int pourHH = data[index++];
				int settle = data[index++];
				int topLL = data[index++];
				int topLH = data[index++];
				int topHL = data[index++];
				int topHH = data[index++];
				
				aSize = new SizeDocument(sizeNames[i]);
				aSize.setVolumeWithOz1024((pourLH<<8) + pourLL + (pourHL << 16) + (pourHH << 24));
				aSize.setSettleWithSeconds(settle/5.0);
				aSize.setTopoffWithOz1024((topLH<<8) + topLL + (topHL << 16) + (topHH << 24));
			    if ((settle == 0) || ((topLL+topLH+topHL+topHH) == 0)) {
			    	aSize.setSettleWithSeconds(0.0);
			    	aSize.setTopoffWithOz1024(0);
			    }
			    sizes.add(aSize);
			}
		}
	}
	
	/**
	 * Encodes the 22-value layout and needs at least four sizes and a ratio table of at least
	 * eleven entries. The ratio becomes a valve count by interpolating in the table. If
	 * counts2Ratio does not map that count back to the wanted ratio, the count is moved one step
	 * at a time until it crosses the target.
	 */
	public int[] getOldBytes() {
		int[] data;
		int i, index;
		char version = 0;
		
		version = BlueManager.getInstance().originalVersion;
		List<Integer> ratioTable = BlueManager.getInstance().ratioTable;
		int[] ratios = new int[ratioTable.size()];
		for (i = 0; i < ratios.length; i++) ratios[i] = ratioTable.get(i).intValue();
		
		if (isCarb()) {
			version &= ~0x80;
		} else {
			version |= 0x80;
		}
		
		// mRatio 91 gives fRatio 4.55 and uRatio 455 hundredths.
		double fRatio = (float)mRatio/20.0;
		int uRatio = (int)((fRatio*100)+0.5);
		int uRatio1 = 0;
		int ratio1 = 0;
		int uRatio2 = 0;
		int ratio2 = 0;
		
		// At or below 2.00 and at or above 12.00 the table ends are used; the top end is stored
		// halved with flag 0x20.
		if (uRatio <= 200) {
			ratio1 = ratios[0];
			version &= ~0x20;
		} else if (uRatio >= 1200) {
			ratio1 = (ratios[10] >> 1);
			version |= 0x20;
		} else {
			// For 455, uBase is 2 and the count is ratios[2] plus 55% of the gap to ratios[3].
			int uBase = ((uRatio / 100)-2);
			int ratio = ratios[uBase] + (int)((ratios[uBase+1] - ratios[uBase])*(((uRatio % 100)/100.0)));
			int uInRatio = counts2Ratio(ratio, ratios);
			uRatio1 = uInRatio;
			ratio1 = ratio;
			
			// counts2Ratio rounds, so the interpolated count can map back to a different ratio.
			if (uRatio == uInRatio) {
				version &= ~0x20;
				if (uRatio > 900) {
					ratio1 = (ratio >> 1);
					version |= 0x20;
				}
			} else {
				// Steps the count toward the target, keeping the previous step in ratio2 and
				// uRatio2.
				if (uInRatio > uRatio) {
					do {
						uRatio2 = uRatio1;
						ratio2 = ratio1;
						ratio1 = --ratio;
						uRatio1 = counts2Ratio(ratio, ratios);
					} while (uRatio1 > uRatio);
				} else {
					do {
						uRatio2 = uRatio1;
						ratio2 = ratio1;
						ratio1 = ++ratio;
						uRatio1 = counts2Ratio(ratio, ratios);
					} while (uRatio1 < uRatio);
				}
					
				// Picks whichever of the last two counts maps closer to the target; a tie keeps
				// the later one.
				if (uRatio != uRatio1) {
					if ((Math.abs(uRatio - uRatio1)) > (Math.abs(uRatio - uRatio2))) {
						uRatio1 = uRatio2;
						ratio1 = ratio2;
					}
				}

				// Above 9.00 the count is halved and 0x20 set, matching the doubling in the array
				// constructor.
				if (uRatio > 900) {
					ratio1 = (ratio1 >> 1);
					version |= 0x20;
				} else {
					version &= ~0x20;
				}
			}
		}
		
		data = new int[22];
		
		index = 0;
		data[index++] = ratio1;
		data[index++] = version;
		
		for (i = 0; i < 4; i++) {
			SizeDocument aSize = sizes.get(i);
			double ounces = aSize.mVolume/1024.0;
			// counts = 358 * oz * r/(1+r), rounded; only the low 16 bits are stored.
			int counts = (int)((358.0 * ounces) * fRatio/(1 + fRatio) + 0.5);
			char pourL = (char)(counts & 0xff);
			char pourH = (char)((counts & 0xff00) >> 8);
			int settle = aSize.mSettle;
			ounces = aSize.mTopoff/1024.0;
			counts = (int)((358.0 * ounces) * fRatio/(1 + fRatio) + 0.5);
			char topL = (char)(counts & 0xff);
			char topH = (char)((counts & 0xff00) >> 8);

			data[index++] = pourL;
			data[index++] = pourH;
			data[index++] = settle;
			data[index++] = topL;
			data[index++] = topH;
		}
		
		return data;
	}
	
	/**
	 * Encodes the 38-value layout: ratio, carb byte (0 when carbonated, 128 otherwise), then nine
	 * values for each of the first four sizes, with each 32-bit volume split little-endian.
	 */
	public int[] getNewBytes() {
		char[] data = new char[38];
		data[0] = (char)mRatio;
		data[1] = mCarb? (char)0 : (char)128;
		int index = 2;
		
		for (int i = 0; i < 4; i++) {
			SizeDocument aSize = sizes.get(i);
			char pourLL = (char)(aSize.mVolume & 0xff);
			char pourLH = (char)((aSize.mVolume & 0xff00) >> 8);
			char pourHL = (char)((aSize.mVolume & 0xff0000) >> 16);
			char pourHH = (char)((aSize.mVolume & 0xff000000) >> 24);
			char settle = (char)aSize.mSettle;
			char topLL = (char)(aSize.mTopoff & 0xff);
			char topLH = (char)((aSize.mTopoff & 0xff00) >> 8);
			char topHL = (char)((aSize.mTopoff & 0xff0000) >> 16);
			char topHH = (char)((aSize.mTopoff & 0xff000000) >> 24);

			data[index++] = pourLL;
			data[index++] = pourLH;
			data[index++] = pourHL;
			data[index++] = pourHH;
			data[index++] = settle;
			data[index++] = topLL;
			data[index++] = topLH;
			data[index++] = topHL;
			data[index++] = topHH;
		}

		int[] newData = new int[data.length];
		for (int i = 0; i < data.length; i++) newData[i] = data[i];
		return newData;
	}
	
	/**
	 * Writes the same keys the map constructor reads; ratio is the raw twentieths value, e.g. 91,
	 * not 4.55.
	 */
	public String toXML() {
		StringBuilder sb = new StringBuilder();
		
		UtilityHelper.addXMLTag(sb, "name", this.mName);
		UtilityHelper.addXMLTag(sb, "carb", this.mCarb ? "1" : "0");
		UtilityHelper.addXMLTag(sb, "ratio", ""+this.mRatio);
		
		StringBuilder childBlock = new StringBuilder();
		
		for (int i = 0; i < sizes.size(); i++) {
			childBlock.append(sizes.get(i).toXML());
		}
		
		UtilityHelper.addXMLTag(sb, "sizes", childBlock.toString());
		UtilityHelper.wrapXML(sb, "config");
		
		return sb.toString();
	}
	
	/**
	 * Copies the scalar fields and adds each size through its own clone() to the new list.
	 */
	public ConfigDocument clone() {
		ConfigDocument aConfig = new ConfigDocument();
		
		aConfig.isSaved = this.isSaved;
		aConfig.mName = this.mName;
		aConfig.mRatio = this.mRatio;
		aConfig.mCarb = this.mCarb;
		
		for (int i = 0; i < sizes.size(); i++) {
			aConfig.addItem(sizes.get(i).clone());
		}
		
		return aConfig;
	}

	public String getName() {
		return mName;
	}


	public void setName(String mName) {
		this.mName = mName;
	}

	
	
	/**
	 * From 10 up the ratio snaps to steps of 0.1, below that to steps of 0.05. For example, 10.37
	 * gives (int)104.2*2 = 208, and 4.56 gives (int)91.7 = 91. The result is clamped to 10..240,
	 * i.e. 0.5 to 12.0.
	 */
	public void setRatioFromDisplay(double theRatio) {
		if (theRatio >= 10.0) {
			double theValue = theRatio+0.05;
			mRatio = ((int)(theValue*10))*2; 
		} else {
			mRatio = (int)((theRatio+0.025)*20);
		}
		
		if (mRatio < 10) mRatio = 10;
		if (mRatio > 240) mRatio = 240;
	}
	public double getRatioForDisplay() {
		float r = (float)mRatio;
		return r/20.0;
	}

	public boolean isCarb() {
		return mCarb;
	}


	public void setCarb(boolean mCarb) {
		this.mCarb = mCarb;
	}


	public boolean getIsSaved() {
		return isSaved;
	}

	public void setSaved(boolean isSaved) {
		this.isSaved = isSaved;
	}

	public void addItem(SizeDocument aSize) {
		sizes.add(aSize);
		
	}
	/**
	 * Sorts the live list in place by volume, with nulls last, and returns it. Byte writers called
	 * later therefore see the sizes in volume order.
	 */
	public ArrayList<SizeDocument> getList() {
		Collections.sort(sizes, new Comparator<SizeDocument>() {

			@Override
			public int compare(SizeDocument lhs, SizeDocument rhs) {
				if (lhs == null) return 1;
				if (rhs == null) return -1;
				return new Integer(lhs.mVolume).compareTo(new Integer(rhs.mVolume));
			}
			
		});
		return sizes;
	}
	
	
	/**
	 * Returns the first size with a matching name, or null.
	 */
	public SizeDocument getSizeByName(String name) {
		for (int i = 0; i < sizes.size(); i++) {
			SizeDocument aSize = sizes.get(i);
			if (aSize.getName().equals(name)) {
				return aSize;
			}
		}
		return null;
	}
	
	/**
	 * Maps a valve count to a ratio in hundredths using an eleven-entry table, where lookup[i]
	 * stands for (i+2).00. Counts below the table give 200 and counts above it give 1200.
	 */
	public int counts2Ratio(int counts, int[] lookup) {
		int[] round = {0,0,0,5,5,5,5,5,5,10,10};
		int rounded = 0;
		int uRatio = 0;
		int i;
		
		if (counts >= lookup[7]) counts = (counts & ~1); // round down to an even count
		
		if (counts < lookup[0]) {
			uRatio = 200;
		} else if (counts > lookup[10]) {
			uRatio = 1200;
		} else {
			for (i = 0; i < 11; i++) {
				if (counts == lookup[i]) return (i+2)*100;
				if (counts < lookup[i]) {
					// Interpolates in thousandths: halfway between lookup[2] and lookup[3] gives
					// 4000+500 = 4500, then 450 after the divide below.
					uRatio = 1000*(i+1) + (1000*(counts - lookup[i-1])/(lookup[i]-lookup[i-1]));
					break;
				}
			}
			uRatio = (uRatio+5)/10;
			// Below 10.00 the last digit snaps through round[]: 0-2 go down, 3-8 become 5, and 9
			// goes up, so 453 becomes 455. At or above 10.00 anything past .90 is held at .90 and
			// the value rounds to the nearest ten.
			if (i < 9) {
				rounded = (uRatio/10)*10 + round[uRatio % 10];
				uRatio = rounded;
			} else {
				if ((uRatio % 100) > 90) uRatio = ((uRatio/100)*100)+90;
				uRatio = ((uRatio+5)/10*10);
			}
		}
		return uRatio;
	}

	
    public int describeContents() {
        return 0;
    }

    /**
     * Field order must match the Parcel constructor.
     */
    public void writeToParcel(Parcel out, int flags) {
    	out.writeInt((isSaved?1:0));
        out.writeString(mName);
        out.writeInt(mRatio);
        out.writeInt(mCarb?(1):(0));

        out.writeInt(sizes.size());
        for (SizeDocument aSize : sizes) {
        	out.writeString(aSize.getName());
        	out.writeInt(aSize.mVolume);
        	out.writeInt(aSize.mSettle);
        	out.writeInt(aSize.mTopoff);
        }
    }

    public static final Parcelable.Creator<ConfigDocument> CREATOR
            = new Parcelable.Creator<ConfigDocument>() {
        public ConfigDocument createFromParcel(Parcel in) {
            return new ConfigDocument(in);
        }

        public ConfigDocument[] newArray(int size) {
            return new ConfigDocument[size];
        }
    };

}
