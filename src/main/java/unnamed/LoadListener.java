/*
 * Declares a single callback that receives a TreeNode, an integer status code and a URL string.
 */
package unnamed;

public interface LoadListener {
    void onLoaded(TreeNode node, int statusCode, String url);
}
