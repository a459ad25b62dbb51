import com.jalverex.connector.core.transform.annotations.FunctionElementsMetadata;
import com.jalverex.connector.core.transform.annotations.FunctionMetadata;
import com.jalverex.connector.core.transform.annotations.Platform;
import com.jalverex.connector.core.transform.annotations.RegisteredFunction;

/**
 * The one method carries both annotations, so "concat" becomes the id and its javadoc supplies the
 * descriptions.
 */
@FunctionMetadata(name = "Concat", shortDescription = "Joins two strings.",
        longDescription = "Returns the first string followed by the second.",
        category = FunctionMetadata.Category.STRING, platforms = Platform.CLOUD)
public class Concat {
    /**
     * Joins two strings.
     *
     * @param first the leading string
     * @param second the string appended to the first
     * @return the two strings joined
     */
    @RegisteredFunction
    @FunctionElementsMetadata
    public static String concat(String first, String second) {
        // A null argument is joined as the text "null".
        return first + second;
    }
}
