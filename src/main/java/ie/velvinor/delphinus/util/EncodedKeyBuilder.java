package ie.velvinor.delphinus.util;

import ie.velvinor.delphinus.DelphinusApplication;

import jalmeria.R;

/**
 * Builds the billing key from the fragments of the billingKey string array.
 * The joined fragments hold the key as hex pairs, each decoded to one character.
 */
public class EncodedKeyBuilder {

    public static String build(){
        // The fragments are joined in array order.
        String[] keysList = DelphinusApplication.getContext().getResources().getStringArray(R.array.billingKey);
        StringBuilder stringBuilder = new StringBuilder();
        for(int i =0; i < keysList.length; i++){
            stringBuilder.append(keysList[i]);
        }
        StringBuilder builder = new StringBuilder();
        // Every two hex digits become one char, so the joined text must have an even length and
        // only hex digits, or this throws.
        for (int i = 0; i < stringBuilder.length(); i+=2){
            builder.append((char)Integer.parseInt(stringBuilder.substring(i, i + 2), 16));
        }
        return builder.toString();
    }
}
