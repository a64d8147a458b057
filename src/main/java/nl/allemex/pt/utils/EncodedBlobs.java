/*
 * Holds four private static string constants; the class declares no methods or constructors of its
 * own, so only code inside it can read them.
 */
package nl.allemex.pt.utils;

public class EncodedBlobs {

    private static final String firstBlob = "enNxbFLncP1cVJIUtOyVSgymwcyLsgFHHfXtkPaGMmtxJT+8t7qQ8cXbJZn7CHRp";
    private static final String secondBlob = "kiAcdsOCEoiurffwWLEmrJHDqS00sWB7mUCmxp663/7Dktmkd7ttcZNwtG7ID1XJ";
    private static final String thirdBlob = "DSRs6pvJgNrSOG44gT8zNh0SUiMNZXTcdKPRfXfkvoFbVmMdUyfL6I6EFt0v7sf0";
    private static final String fourthBlob = "oLm/in9jJm0l6TaX2/+PbanmATWY6ySs2IGF+KcXI6ZEqtSY5MAUvxaICssm3R4t75TGE57dKmQ=";
}
