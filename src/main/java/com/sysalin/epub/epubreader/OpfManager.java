package com.sysalin.epub.epubreader;

import android.content.Context;

import com.sysalin.library.cloud1.CloudLogcat;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Wraps one parsed OPF package document. Call validate first: it fills the node lists that the
 * other accessors read, and they stay null until it runs.
 */
public class OpfManager {

    private static final String TAG = "OpfManager";

    private Document doc;
    NodeList metaNodes;
    NodeList manifestNodes;
    NodeList spineNodes;
    NodeList spineItemrefs;


    public OpfManager(Context context, Document document) {
        doc = document;
    }

    // must be called before anything else
    public void validate(int epubId) throws BadEpubException {
        // Meta elements are collected from the whole document, not only from metadata. Their count
        // is not checked, so a book with no meta tags still passes.
        metaNodes = doc.getElementsByTagName("meta");
        manifestNodes = doc.getElementsByTagName("manifest");
        // There must be exactly one manifest, because getCoverImage reads item(0) as the only one.
        if (manifestNodes == null  ||  manifestNodes.getLength() != 1) {
            throw new BadEpubException(epubId, R.string.epub_error_corrupt_opf,
                    "wrong number of <manifest> tags in the epub");
        }
        spineNodes = doc.getElementsByTagName("spine");
        // There must be exactly one spine. The error carries the count actually found, or 0 when
        // the list is null.
        if (spineNodes == null  ||  spineNodes.getLength() != 1) {
            int nodes = (spineNodes != null) ? spineNodes.getLength() : 0;
            throw new BadEpubException(epubId, R.string.epub_error_wrong_number_of_spines,
                    String.valueOf(nodes));
        }
        // Itemrefs are searched only inside that single spine. A spine with none makes the book
        // invalid.
        spineItemrefs = ((Element) spineNodes.item(0)).getElementsByTagName("itemref");
        if (spineItemrefs == null  ||  spineItemrefs.getLength() == 0) {
            throw new BadEpubException(epubId, R.string.epub_error_empty_spine, "");
        }
    }



    /**
     *
     * @return the epub's identifier, or "" if none exists
     *
     * When there are several dc:identifier elements, the one whose id
     * matches the package's unique-identifier attribute is used.
     *
     */
    public String getIdentifier(int epubId) throws BadEpubException {
        // Matched by namespace URI and local name, so any prefix works as long as the element is
        // in the Dublin Core namespace.
        NodeList identifiers = doc.getElementsByTagNameNS(
                "http://purl.org/dc/elements/1.1/", "identifier");
        String dcIdentifier = "";
        if (identifiers == null  ||  identifiers.getLength() == 0) {
            CloudLogcat.log(TAG,
                    "no <dc:identifier> tags in the epub, " +
                            "DC_IDENTIFIER is set to \"\"");
            return "";
        } else if (identifiers.getLength() != 1) {
            CloudLogcat.log(TAG,
                    "found more than one <dc:identifier> tags in the epub - " +
                    identifiers.getLength());
            // The package element is needed only to choose between several identifiers. Zero or
            // several packages throw rather than guessing.
            NodeList packageNode = doc.getElementsByTagName("package");
            if (packageNode == null  ||  packageNode.getLength() != 1) {
                throw new BadEpubException(epubId, R.string.epub_error_corrupt_opf,
                        "Need one <package> to disembiguate <dc:identifier> tags in " +
                        "the epub, but found " + packageNode.getLength() + " <package>s");
            }
            // getAttribute returns "" when the attribute is absent. In that case the first
            // identifier that also has no id is the one that matches.
            String primaryIdentifier =
                    ((Element) packageNode.item(0)).getAttribute("unique-identifier");
            CloudLogcat.log(TAG, "use <dc:identifier id=\"" + primaryIdentifier +
                    "\">");
            for (int i = 0; i < identifiers.getLength(); i++) {
                String idattr = ((Element)identifiers.item(i)).getAttribute("id");
                if (primaryIdentifier.equals(idattr)) {
                    dcIdentifier = !identifiers.item(i).hasChildNodes() ? ""
                            : ((Text) identifiers.item(i).getChildNodes().item(0)).getWholeText();
                    CloudLogcat.log(TAG, "Found dc:identifier, value >" + dcIdentifier + "<");
                    return dcIdentifier;
                }
            }
            // When no identifier matches unique-identifier, the result is "", the same as having
            // none, rather than an arbitrary pick.
            return "";
        } else {
            dcIdentifier = !identifiers.item(0).hasChildNodes() ? ""
                    : ((Text) identifiers.item(0).getChildNodes().item(0)).getWholeText();
            CloudLogcat.log(TAG, "Found only one dc:identifier, use value >" + dcIdentifier + "<");
        }
        return dcIdentifier;
    }

    /**
     * Tries the EPUB3 manifest property first, then the older meta name="cover" pointing to a
     * manifest item id. Returns the href exactly as written, or null when neither finds a cover.
     */
    public String getCoverImage(int epubId) {
        /*
        In the new EPUB3 format we have something like this:
          <item id="cover-image" href="images/900x1200.png"
            media-type="image/png" properties="cover-image"/>
         */
        NodeList items = ((Element) manifestNodes.item(0)).getElementsByTagName("item");
        for (int i = 0; i < items.getLength(); i++) {
            Element node = (Element) items.item(i);
            // The properties value is compared as a whole, so it must be exactly "cover-image".
            if ("cover-image".equals(node.getAttribute("properties"))) {
                String picture = node.getAttribute("href");
                CloudLogcat.log(TAG, "Found in item with properties=cover-image: picture " + picture);
                return picture;
            }
        }
        /*
        In the old format we have something like this:
          <meta name="cover" content="cover.jpg"/>
          <item id="cover.jpg" href="cover.jpg" media-type="image/jpeg"/>
        */
        String coverPictureFileId = null;
        // Only the first meta named "cover" is used.
        for (int i = 0; i < metaNodes.getLength(); i++) {
            Element node = (Element) metaNodes.item(i);
            if ("cover".equals(node.getAttribute("name"))) {
                coverPictureFileId =  node.getAttribute("content");
                CloudLogcat.log(TAG, "Found in metatag with name=cover: coverPictureFileId=" + coverPictureFileId);
                break;
            }
        }
        // A cover meta whose content matches no item id falls through to null.
        if (coverPictureFileId != null) {  // found the cover in a meta tag
            for (int i = 0; i < items.getLength(); i++) {
                Element node = (Element) items.item(i);
                if (coverPictureFileId.equals(node.getAttribute("id"))) {
                    String picture  = node.getAttribute("href");
                    CloudLogcat.log(TAG, "Found in item with id=" + coverPictureFileId + ": picture " + picture);
                    return picture;
                }
            }
        }
        return null;
    }

    /**
     * Never returns null: the result is "" when neither the meta nor the dc element exists.
     */
    public String getMetaValue(String nameAttr, String name, String dctag) {
        return getDcOrMetaValue(doc, metaNodes, nameAttr, name, dctag);
    }


    public String getPageProgressionDirection(int epubId) {
        Element packageSpine = (Element) spineNodes.item(0);
        String progressionDirection = packageSpine.getAttribute("page-progression-direction");
        // An absent attribute reads as "", which is reported as "default".
        if (progressionDirection.isEmpty()) {
            return "default";
        }
        return progressionDirection;
    }

    // 0 = not given in the opf, 1 = any other layout, 2 = pre-paginated
    public int getRenditionLayout() {
        // Queries the document directly instead of using metaNodes, so this works even before
        // validate.
        String renditionLayout = findMetaValue(doc.getElementsByTagName("meta"),
                "property", "rendition:layout");
        int layout = 0;
        if (renditionLayout != null) {
            CloudLogcat.log(TAG, "getBookRenditionLayout() returned value from opf: " +
                    renditionLayout + "<");
            if (renditionLayout.equals("pre-paginated")) {
                layout = 2;
            } else {
                layout = 1;
            }
        }
        return layout;
    }

    public NodeList getItemrefs(int epubId) {
        return spineItemrefs;
    }

    public String getTocId() {
        // Returns "" when the spine has no toc attribute.
        return  ((Element) spineNodes.item(0)).getAttribute("toc");
    }

    /**
     * Looks for meta nodes of certain name-value type and returns their content
     * @param metaNodes nodes to search, may be null
     * @param nameAttr attribute to compare
     * @param name value the attribute must have
     * @return text of the first matching node, or null if none matches
     */
    public static String findMetaValue(final NodeList metaNodes, String nameAttr, String name) {
        if(null == metaNodes){
            return null;
        }

        // The first match wins, and its value is the whole text of its first child node, or the
        // content attribute of an empty element.
        for (int i = 0; i < metaNodes.getLength(); i++) {
            Element node = (Element) metaNodes.item(i);
            if (name.equals(node.getAttribute(nameAttr))) {
                String result = !node.hasChildNodes() ? node.getAttribute("content")
                        : ((Text) node.getChildNodes().item(0)).getWholeText();
                return result;
            }
        }
        return null;
    }

    /**
     * Gets a value from the opf meta nodes, falling back to the last matching dc element
     * @param doc
     * @param metaNodes
     * @param nameAttr attribute for the meta element
     * @param name value the attribute must have
     * @param dctag corresponding dc tag
     * @return the value found, or "" if there is none
     */
    private static String getDcOrMetaValue (Document doc, NodeList metaNodes, String nameAttr, String name, String dctag) {
        // A matching meta takes priority over the dc element.
        String value = findMetaValue(metaNodes, nameAttr, name);
        if (value == null) {
            NodeList dcElements = doc.getElementsByTagNameNS(
                    "http://purl.org/dc/elements/1.1/", dctag);
            if (dcElements == null  ||  dcElements.getLength() == 0) {
                return "";
            } else {
                // When the dc tag repeats, the last occurrence is used.
                if (dcElements.getLength() > 1) {
                    CloudLogcat.log(TAG, "the epub has " +
                            dcElements.getLength() +
                            " instances of the " + dctag + " tag");
                }
                // An element with no child nodes yields "" through the caught
                // NullPointerException.
                try {
                    value = ((Text) dcElements.item(dcElements.getLength()-1)
                            .getChildNodes().item(0)).getWholeText();
                } catch (NullPointerException npe) {
                    value = "";
                }

            }
        }
        return value;
    }

};
