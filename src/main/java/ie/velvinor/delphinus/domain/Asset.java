/*
 * Holds one asset, built either from a scanned code made of a channel code, a dash and an asset
 * id, or from explicit fields, and it can be serialised through java.io. The channel code packs a
 * provider id and an asset type id. The static extract methods split it apart by its length, and
 * getChannelCode joins the two parts again. isValidAssetId applies a six-character check-character
 * scheme, using numericValueOf to turn each letter or digit into a number from 0 to 35.
 */
package ie.velvinor.delphinus.domain;

import java.io.Serializable;

public class Asset implements Serializable {

    /**
     * Stays null until setLocalDatabaseId is called, and is kept apart from _id, which
     * getReferenceId also returns.
     */
    private Long localDatabaseId;

    private String _id;
    private String providerId;
    private String assetTypeId;
    private String assetId;
    private String smsNumber;
    private String linkedUserId;
    private String assetName;

    public Asset(String providerId, String assetTypeId, String assetId, String smsNumber, String linkedUserId, String assetName) {
        this.providerId = providerId;
        this.assetTypeId = assetTypeId;
        this.assetId = assetId;
        this.smsNumber = smsNumber;
        this.linkedUserId = linkedUserId;
        this.assetName = assetName;
    }

    /**
     * For input AB12-12345E the split gives AB12 and 12345E, so the provider is AB, the type is 12
     * and the asset id is 12345E. Text after a second dash is dropped, and smsNumber, linkedUserId
     * and assetName stay null. Input with no dash throws ArrayIndexOutOfBoundsException at
     * components[1].
     */
    public Asset(final String qrCode) {
        // Expected format:
        //      <channel code>-<asset id>

        String requiredPart = qrCode;

        // Split by '-' to separate the channel code from the asset id
        String[] components = requiredPart.split("-");
        String channelCode = components[0];
        String assetId = components[1];

        // The channel code holds the provider id followed by the asset type id
        this.providerId = extractProviderIdFromChannel(channelCode);
        this.assetTypeId = extractAssetTypeIdFromChannel(channelCode);

        this.assetId = assetId;
    }

    public Asset() {}

    public Long getLocalDatabaseId() {
        return localDatabaseId;
    }

    public void setLocalDatabaseId(Long localDatabaseId) {
        this.localDatabaseId = localDatabaseId;
    }

    /**
     * Joins the two parts in order, so parts split from a channel of 4 to 6 characters give that
     * channel back; for example, ABC and 123 give ABC123.
     */
    public String getChannelCode() {
        return getProviderId() + getAssetTypeId();
    }

    /**
     * Returns the same _id value as get_id.
     */
    public String getReferenceId() {
        return _id;
    }

    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    /**
     * Overwrites both ids together; a name whose length is not 4, 5 or 6 sets both to null.
     */
    public void setChannelName(String channelName) {
        this.providerId = extractProviderIdFromChannel(channelName);
        this.assetTypeId = extractAssetTypeIdFromChannel(channelName);
    }

    public String getProviderId() {
        return providerId;
    }

    public void setProviderId(String providerId) {
        this.providerId = providerId;
    }

    public String getAssetTypeId() {
        return assetTypeId;
    }

    public void setAssetTypeId(String assetTypeId) {
        this.assetTypeId = assetTypeId;
    }

    public String getAssetId() {
        return assetId;
    }

    public void setAssetId(String assetId) {
        this.assetId = assetId;
    }

    public String getSmsNumber() {
        return smsNumber;
    }

    public void setSmsNumber(String smsNumber) {
        this.smsNumber = smsNumber;
    }

    public String getLinkedUserId() {
        return linkedUserId;
    }

    public void setLinkedUserId(String linkedUserId) {
        this.linkedUserId = linkedUserId;
    }

    public String getAssetName() {
        return assetName;
    }

    public void setAssetName(String assetName) {
        this.assetName = assetName;
    }

    /**
     * Length chooses the split: 4 characters give a two-character provider id, 5 or 6 give a
     * three-character one, and any other length returns null.
     */
    public static String extractProviderIdFromChannel(String channel) {
        String id = null;
        if (channel.length() == 4) {
            id = channel.substring(0,2);
        } else if (channel.length() == 5 || channel.length() == 6) {
            id = channel.substring(0,3);
        }

        return id;
    }

    /**
     * Takes what follows the provider id, matching extractProviderIdFromChannel: the last two
     * characters for length 4 or 5, the last three for length 6, and null for any other length.
     */
    public static String extractAssetTypeIdFromChannel(String channel) {
        String id = null;
        if (channel.length() == 4) {
            id = channel.substring(2,4);
        } else if (channel.length() == 5) {
            id = channel.substring(3,5);
        } else if (channel.length() == 6) {
            id = channel.substring(3,6);
        }

        return id;
    }

    public static boolean isValidAssetId(String assetId) {
        // Assetid validation algorithm: weighted sum of the first five characters, modulo 36,
        // must equal the value of the sixth (check) character

        boolean numericOrLetter = false;

        // Null or empty ids are rejected before any indexing is done.
        if(assetId == null || assetId.isEmpty()) {
            return numericOrLetter;
        }

        char[] assetIdInCharArray = assetId.toCharArray();
        int lengthOfAssetIdWithoutChecksum= 5;
        int lengthOfAssetIdWithChecksum= 6;
        int mod= 36;
        int assetIdLength = assetIdInCharArray.length;
        int sumofAlphanumerics = 0;

        // A character that is neither a letter nor a digit makes numericValueOf throw, and the
        // catch below turns that into a false result.
        try {
            // Only the first six characters count: a longer id is judged on those alone, and a
            // shorter one falls through to false.
            if(assetIdLength >= lengthOfAssetIdWithChecksum) {
                // Weights run 6, 5, 4, 3, 2 over the first five characters. For 12345E the sum is
                // 6+10+12+12+10 = 50, and 50 % 36 = 14, which is the value of E, so the id passes.
                int factor = lengthOfAssetIdWithChecksum;
                for (int j = 0; j < lengthOfAssetIdWithoutChecksum; j++) {
                    sumofAlphanumerics+= numericValueOf(assetIdInCharArray[j]) * factor;
                    factor--;
                }

                int modIt= sumofAlphanumerics % mod ;

                // numericValueOf lowercases letters, so the check character matches in either
                // case.
                if(modIt == numericValueOf(assetIdInCharArray[lengthOfAssetIdWithChecksum-1]) ) {
                    return true;
                }
            }

        } catch (IllegalArgumentException e) {

        }
        return numericOrLetter;
    }

    private static int numericValueOf(char character) {
        int numericValue = -1;

        if (!((Character.isLetter(character))||(Character.isDigit(character)))){
            throw new IllegalArgumentException("Invalid character - must be letter or digit");

        }else if(Character.isDigit(character)) {
            numericValue = Character.getNumericValue(character);
        } else {
            // After lowercasing, ASCII letters a to z map to 10 to 35, and digits above map to 0
            // to 9.
            numericValue = (Character.toLowerCase(character) - 97) + 10 ;
        }
        return numericValue;
    }


    /**
     * Leaves out localDatabaseId and _id.
     */
    @Override
    public String toString() {
        return "Asset{" +
                "providerId='" + providerId + '\'' +
                ", assetTypeId='" + assetTypeId + '\'' +
                ", assetId='" + assetId + '\'' +
                ", smsNumber='" + smsNumber + '\'' +
                ", linkedUserId='" + linkedUserId + '\'' +
                ", assetName='" + assetName + '\'' +
                '}';
    }
}
