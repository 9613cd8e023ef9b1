package com.calbetro.volumetric.dom;

import com.calbetro.volumetric.UtilityHelper;

import java.util.HashMap;

/**
 * Volumes and topoffs are stored as whole 1024ths of a fluid ounce and settle time as whole fifths
 * of a second, so every setter truncates toward zero.
 */
public class SizeDocument {
    /**
     * Millilitres per fluid ounce; the ml setters divide by it and the ml getters multiply by it,
     * so 1024 units read back as 29.5735 mL.
     */
    private static double ML_CONVERT = 29.5735;

    public String mName = null;
    public int mVolume = 0;
    public int mSettle = 0;
    public int mTopoff = 0;

    /**
     * Initializes a SizeDocument with no field values
     */
    public SizeDocument() {
    }

    /**
     * Initializes a SizeDocument with a given name
     */
    public SizeDocument(String name) {
        this.mName = name;
    }

    /**
     * Initializes a SizeDocument from a set of XML node values obtained while parsing the XML
     */
    public SizeDocument(HashMap<String, String> nodeValues) {
        if (nodeValues.containsKey("name")) mName = nodeValues.get("name");
        // Values are parsed as doubles then cast, so "12.9" stores 12; a malformed number throws
        // NumberFormatException and a missing key leaves the field at 0.
        if (nodeValues.containsKey("volume"))
            mVolume = (int)Double.parseDouble(nodeValues.get("volume"));
        if (nodeValues.containsKey("settle"))
            mSettle = (int)Double.parseDouble(nodeValues.get("settle"));
        if (nodeValues.containsKey("topoff"))
            mTopoff = (int)Double.parseDouble(nodeValues.get("topoff"));
    }

    /**
     * Produces an XML for this SizeDocument
     */
    public String toXML() {
        StringBuilder sb = new StringBuilder();
        // A null name is passed on to addXMLTag unchanged, since the no-argument constructor
        // leaves mName null.
        UtilityHelper.addXMLTag(sb, "name", mName);
        UtilityHelper.addXMLTag(sb, "volume", "" + mVolume);
        UtilityHelper.addXMLTag(sb, "settle", "" + mSettle);
        UtilityHelper.addXMLTag(sb, "topoff", "" + mTopoff);
        // Wrapping happens after all child tags are appended, so the size element encloses all
        // four.
        UtilityHelper.wrapXML(sb, "size");
        return sb.toString();
    }

    /**
     * Produces a shallow copy of this SizeDocument
     */
    @Override
    public SizeDocument clone() {
        SizeDocument size = new SizeDocument();
        size.mName = mName;
        size.mVolume = mVolume;
        size.mSettle = mSettle;
        size.mTopoff = mTopoff;
        return size;
    }

    /**
     * Returns the name of the size
     * @return the name of the size
     */
    public String getName() {
        return mName;
    }

    /**
     * Sets the name of the size
     * @param name the new name to give the size
     */
    public void setName(String name) {
        mName = name;
    }

    /**
     * Converts an imperial volume measurement to a mVolume measurement
     * @param value in fluid ounces
     */
    public void setVolumeWithOz(double value) {
        // Example: 12.5 oz gives 12800 units; 0.0005 oz truncates to 0.
        mVolume = (int)(1024 * value);
    }

    /**
     * Converts a metric volume measurement to a mVolume measurement
     * @param value in milliliters
     */
    public void setVolumeWithMl(double value) {
        // Example: 100 mL gives 1024 * 100 / 29.5735 = 3462.5, stored as 3462.
        mVolume = (int)(1024 * value / ML_CONVERT);
    }

    /**
     * Sets the mVolume value to a given value
     * @param value in 1024ths of a fluid ounce
     */
    public void setVolumeWithOz1024(int value) {
        mVolume = value;
    }

    /**
     * Produces the imperial volume measurement that corresponds to the stored mVolume value
     * @return value in the approximate equivalent number of fluid ounces
     */
    public double getVolumeAsOz() {
        // The int is widened to float first, so very large volumes lose precision before the
        // double division.
        float fValue = (float)mVolume;
        return fValue / 1024.0;
    }

    /**
     * Produces the metric volume measurement that corresponds to the stored mVolume value
     * @return value in the approximate equivalent number of milliliters
     */
    public double getVolumeAsMl() {
        float fValue = (float)mVolume;
        return (fValue / 1024.0) * ML_CONVERT;
    }

    /**
     * Retrieves the settle time of the size.
     * @return size settle time in seconds
     */
    public double getSettleAsSeconds() {
        // Example: mSettle 7 reads back as 1.4 seconds.
        return mSettle / 5.0;
    }

    /**
     * Sets the size settle time with a number in seconds
     * @param seconds settle time in seconds
     */
    public void setSettleWithSeconds(double seconds) {
        // Example: 1.3 seconds gives 6.5, stored as 6 (1.2 s on read-back).
        mSettle = (int)(seconds * 5.0);
    }

    /**
     * Sets the automatic topoff setting with an imperial volume
     * @param value value in fluid ounces
     */
    public void setTopoffWithOz(double value) {
        mTopoff = (int)(1024 * value);
    }

    /**
     * Sets the autotopoff setting with a metric volume
     * @param value volume in milliliters
     */
    public void setTopoffWithMl(double value) {
        mTopoff = (int)(1024 * value / ML_CONVERT);
    }

    /**
     * Manually sets the autotopoff volume
     * @param value value in 1024ths of a fluid ounce
     */
    public void setTopoffWithOz1024(int value) {
        mTopoff = value;
    }

    /**
     * Sets the topoff parameter using a set percentage of the size volume setting
     * @param percentageValue percentage in human-readable percent percentages (0% to 100%)
     */
    public void setTopoffWithPercent(double percentageValue) {
        // The product is truncated before the integer division by 100, so with mVolume 1000 and
        // 33.3% this gives 33300 / 100 = 333. It depends on mVolume, so set the volume before
        // calling this.
        mTopoff = (int)(mVolume * percentageValue) / 100;
    }

    /**
     * Returns the topoff amount in human-readable fluid ounces
     * @return topoff value in approximate equivalent fluid ounces
     */
    public double getTopoffAsOz() {
        return mTopoff / 1024.0;
    }

    /**
     * Returns the topoff amount in human-readable milliliters
     * @return topoff value in approximate equivalent milliliters
     */
    public double getTopoffAsMl() {
        return (mTopoff / 1024.0) * ML_CONVERT;
    }

    /**
     * Returns the topoff parameter as a percentage of the total size volume
     * @return the topoff percentage in human-readable percent percentages (0% to 100%)
     */
    public double getTopoffAsPercent() {
        // When mVolume is 0 this gives NaN or Infinity, and the formatted column shows that.
        double quotient = (double)mTopoff / (double)mVolume;
        return quotient * 100.0;
    }

    /**
     * Generates a string representation of the units desired for the "fill" column of the
     * list of sizes
     * @param isUsingImperial whether the user prefers a measurement in fluid ounces or milliliters
     * @return a string representation of the units desired for the "fill" column
     */
    public String toFillUnits(boolean isUsingImperial) {
        return isUsingImperial ? "oz" : "mL";
    }

    /**
     * Generates a string representation of the fill volume measurement to show in the "fill"
     * column of the list of sizes
     * @param isUsingImperial whether the user prefers to display measurements in fluid ounces
     *                        or milliliters
     * @param includeUnits whether to include the measurement units at the end
     * @return a string representation of the fill volume measurement
     */
    public String toFillValue(boolean isUsingImperial, boolean includeUnits) {
        // Imperial values show two decimals and metric values one, matching the coarser size of a
        // fluid ounce.
        if (isUsingImperial) {
            return includeUnits ?
                    String.format("%.2f oz", getVolume(isUsingImperial)) :
                    String.format("%.2f", getVolume(isUsingImperial));
        } else {
            return includeUnits?
                    String.format("%.1f mL", getVolume(isUsingImperial)) :
                    String.format("%.1f", getVolume(isUsingImperial));
        }
    }

    /**
     * Generates a string representation of the units used for topoff volume
     * @param isUsingImperial whether the user prefers displaying measurements in fluid ounces or
     *                        milliliters
     * @param isUsingVolumeTopoff whether the user prefers an autotopoff volume based on a set
     *                            automatic topoff volume
     * @return a string representation of the units to show in the "topoff" column in the list of
     * sizes
     */
    public String toTopoffUnits(boolean isUsingImperial, boolean isUsingVolumeTopoff) {
        if (isUsingVolumeTopoff)
            return isUsingImperial ? "oz" : "mL";
        else
            return "%";
    }

    /**
     * Generates a string representation of the autotopoff value for this size
     * @param isUsingImperial whether the user prefers to view values as fluid ounces or milliliters
     * @param isUsingVolumeTopoff whether the user prefers an autotopoff volume based on a set
     *                            automatic topoff volume
     * @param includeUnits whether to include the units at the end
     * @return a string representing the autotopoff volume of this size
     */
    public String toTopoffValue(boolean isUsingImperial, boolean isUsingVolumeTopoff,
                                boolean includeUnits) {
        if (isUsingVolumeTopoff) {
            if (isUsingImperial) {
                return includeUnits ?
                        String.format("%.2f oz", getTopoff(isUsingImperial, isUsingVolumeTopoff)) :
                        String.format("%.2f", getTopoff(isUsingImperial, isUsingVolumeTopoff));
            } else {
                return includeUnits ?
                        String.format("%.1f mL", getTopoff(isUsingImperial, isUsingVolumeTopoff)) :
                        String.format("%.1f", getTopoff(isUsingImperial, isUsingVolumeTopoff));
            }
        } else {
            // "%%" prints a literal percent sign after the value.
            return includeUnits ?
                    String.format("%.1f %%", getTopoffAsPercent()) :
                    String.format("%.1f", getTopoffAsPercent());
        }
    }

    /**
     * Retrieves the size volume in the units the user prefers
     * @param isUsingImperial whether the user prefers displaying measurements in fluid ounces or
     *                        milliliters
     * @return the size volume in fluid ounces or milliliters
     */
    public double getVolume(boolean isUsingImperial) {
        return isUsingImperial ? getVolumeAsOz() : getVolumeAsMl();
    }

    /**
     * Retrieves the autotopoff value to show in the relevant edit field on the size edit screen
     * @param isUsingImperial whether the user prefers fluid ounces or milliliters for displaying
     *                        volume measurements
     * @param isUsingVolumeTopoff whether the user wants an autotopoff volume based on a set
     *                            automatic topoff volume
     * @return the autotopoff value to display in the relevant edit field on the size edit screen
     */
    public double getTopoff(boolean isUsingImperial, boolean isUsingVolumeTopoff) {
        return isUsingVolumeTopoff ?
                ( isUsingImperial ?
                    getTopoffAsOz() : getTopoffAsMl() ) :
                getTopoffAsPercent();
    }

    /**
     * Sets the autotopoff volume with a given value from the edit field on the size edit screen
     * @param value the value that the user set in the relevant edit field on the size edit screen
     * @param isUsingImperial whether the user's volume display preferences are in fluid ounces or
     *                        milliliters
     * @param isUsingVolumeTopoff whether the user's relevant preference is for an autotopoff volume
     *                            based on a set automatic topoff volume
     */
    public void setTopoff(double value, boolean isUsingImperial, boolean isUsingVolumeTopoff) {
        // In percent mode the value is read against the current mVolume, so setVolume has to run
        // first when both change together.
        if (!isUsingVolumeTopoff)
            this.setTopoffWithPercent(value);
        else if (isUsingImperial)
            this.setTopoffWithOz(value);
        else
            this.setTopoffWithMl(value);
    }

    /**
     * Sets the size volume with a given value from the edit field on the size edit screen
     * @param value the value that the user set in the relevant edit field on the size edit screen
     * @param isUsingImperial whether the user's volume display preferences are in fluid ounces or
     *                        milliliters
     */
    public void setVolume(double value, boolean isUsingImperial) {
        if (isUsingImperial)
            this.setVolumeWithOz(value);
        else
            this.setVolumeWithMl(value);
    }
}
