/*
 * Holds a dot-separated version of integer parts. Versions are ordered part by part, and equality
 * follows that order. A Version can also be compared for equality with a String, which is parsed
 * first.
 */
package de.selrerel.arduboymate.repository;

import java.io.StringWriter;
import java.util.Arrays;

///Compareable Version implementation :)
public class Version implements Comparable<Version>{
    int[] mFields;
    /**
     * "1.10" parses to {1, 10}. A part that is not an integer makes parseInt throw
     * NumberFormatException.
     */
    public Version(String ver) {
        String[] fields = ver.split("\\.");
        mFields = new int[fields.length];
        for(int i = 0; i < mFields.length; ++i) {
            mFields[i] = Integer.parseInt(fields[i]);
        }
    }

    public int getPartCount(){
        return mFields.length;
    }

    public int getPart(int pos){
        if(pos >= mFields.length)
            throw new IndexOutOfBoundsException("This Version instance has only " + mFields.length + " parts.");
        return mFields[pos];
    }

    @Override
    public int compareTo(Version o) {
        int[] oFields = o.mFields;
        // Parts are compared left to right, and when one side runs out it is the smaller. So "1.9"
        // < "1.10", "1.0" < "1.0.1", and "1.0" > "1", which means "1" and "1.0" are not equal.
        for(int i = 0, fieldCount = Math.max(mFields.length, oFields.length); i < fieldCount; ++i) {
            if(mFields.length <= i)
                return -1;
            else if(oFields.length <= i)
                return 1;
            else if(mFields[i] < oFields[i])
                return -1;
            else if(mFields[i] > oFields[i])
                return 1;
        }
        return 0;
    }
    /**
     * new Version("1.0").equals("1.0") is true because the string is parsed and compared. Any
     * other type, or null, gives false.
     */
    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if(obj != null) {
            if(obj instanceof Version) {
                result = compareTo((Version)obj) == 0;
            } else if(obj instanceof String) {
                result = new Version((String)obj).compareTo(this) == 0;
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        // compareTo returns 0 only for identical part arrays, so hashing the array matches equals
        // between Versions.
        return Arrays.hashCode(mFields);
    }

    @Override
    public String toString() {
        final StringWriter writer = new StringWriter();
        for(int i = 0; i < mFields.length; ++i) {
            if(i > 0) {
                writer.write('.');
            }
            writer.write(Integer.toString(mFields[i]));
        }
        return writer.toString();
    }

}
