package com.fentelor.util;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Raw HashMap, so put and get take any Object; only the typed setters below restrict what goes in.
 */
public class VsProperties extends HashMap {

    /**
     * These three instances are used only for their class names, which become the type attribute
     * values written and matched in XML.
     */
    private static final String dummyString = "";

    private static final Integer dummyInteger = new Integer(0);

    private static final VsBinary dummyBinary = new VsBinary(0);

    public final static String VSPROPERTIES_VERSION_STR = "version";

    public final static String VSPROPERTIES_VERSION1 = "1.0";

    public final static String IN_VSPROPERTIES = "InputVsProperties";

    public final static String IN_VSPROPERTY = "VsProperty";

    public final static String IN_VSPROPERTY_NAME = "name";

    public final static String OUT_VSPROPERTIES = "OutputVsProperties";

    public final static String OUT_VSPROPERTIES_ROW = "Row";

    public final static String OUT_VSPROPERTIES_ROW_ROWNUM = "index";

    public final static String OUT_VSPROPERTY = "VsProperty";

    public final static String OUT_VSPROPERTY_NAME = "name";

    public final static String OUT_VSPROPERTY_TYPE = "type";

    public final static String XML_LEFT = "<";

    public final static String XML_RIGHT = ">";

    public VsProperties() {

        super();

    }

    /**
     * Checks whether the value of the field is String.
     * 
     * @param key
     *            the HashMap key.
     * @return true = field is string, false = otherwise.
     */
    public boolean isString(String key) {

        // Compares the class name without regard to case; a null key or a missing entry both give
        // false.
        if (key == null)
            return false;
        Object obj = super.get(key);
        if (obj == null)
            return false;
        if (obj.getClass().getName().equalsIgnoreCase("java.lang.String"))
            return true;
        return false;
    }

    /**
     * Checks whether the value of the field is String array.
     * 
     * @param key
     *            the HashMap key.
     * @return true = field is string array, false = otherwise.
     */
    public boolean isStringList(String key) {

        if (key == null)
            return false;
        Object obj = super.get(key);
        if (obj == null)
            return false;
        // The match is on the exact array class, so an Object[] that happens to hold Strings gives
        // false.
        if (obj.getClass().equals(new String[] {}.getClass()))
            return true;
        return false;
    }

    /**
     * Checks whether the value of the field is int.
     * 
     * @param key
     *            the HashMap key.
     * @return true = field is int, false = otherwise.
     */
    public boolean isInteger(String key) {

        if (key == null)
            return false;
        Object obj = super.get(key);
        if (obj == null)
            return false;
        if (obj.getClass().getName().equalsIgnoreCase("java.lang.Integer"))
            return true;
        return false;
    }

    /**
     * Checks whether the value of the field is an int array.
     * 
     * @param key
     *            the HashMap key.
     * @return true = field is an int array, false = otherwise.
     */
    public boolean isIntegerList(String key) {

        if (key == null)
            return false;
        Object obj = super.get(key);
        if (obj == null)
            return false;
        if (obj.getClass().equals(new int[] {}.getClass()))
            return true;
        return false;
    }

    /**
     * Checks whether the field class is <code>class VsBinary</code>.
     * 
     * @param key
     *            the HashMap key.
     * @return true = field is <code>class VsBinary</code>, false = otherwise.
     */
    public boolean isBinary(String key) {

        if (key == null)
            return false;
        Object obj = super.get(key);
        if (obj == null)
            return false;
        if (obj.getClass().getName().equalsIgnoreCase("com.fentelor.util.VsBinary"))
            return true;
        return false;
    }

    /**
     * Checks whether the value of the field is an array of <code>class VsBinary</code>.
     * 
     * @param key
     *            the HashMap key.
     * @return true = field is an array of <code>class VsBinary</code>, false = otherwise.
     */
    public boolean isBinaryList(String key) {

        if (key == null)
            return false;
        Object obj = super.get(key);
        if (obj == null)
            return false;
        if (obj.getClass().equals(new VsBinary[] {}.getClass()))
            return true;
        return false;
    }

    /**
     * Like every setter here, returns the value previously stored under the key, or null if there
     * was none.
     */
    public Object setString(String key, String value) {

        return put(key, value);
    }

    public Object setStringList(String key, String[] value) {

        return put(key, value);
    }

    public Object setInteger(String key, int value) {

        return put(key, new Integer(value));
    }

    public Object setIntegerList(String key, int[] value) {

        return put(key, value);
    }

    public Object setDocument(String key, Document value) {

        return put(key, value);
    }

    public Object setBinary(String key, VsBinary value) {

        return put(key, value);
    }

    public Object setBinaryList(String key, VsBinary[] value) {

        return put(key, value);
    }

    public Document getDocument(String key) {

        if (key == null)
            return null;
        // The stored value is cast without a type check, so a key holding any other non-null type
        // throws ClassCastException.
        return (Document) super.get(key);
    }

    public String getString(String key) {

        if (key == null)
            return null;
        Object obj = super.get(key);
        if (obj == null)
            return null;
        if (obj.getClass().getName().equalsIgnoreCase("java.lang.String"))
            return (String) obj;
        return null;
    }

    public String getString(String key, String defaultValue) {

        String ret = getString(key);
        if (ret == null)
            return defaultValue;
        return ret;
    }

    public String[] getStringList(String key) {

        if (key == null)
            return null;
        Object obj = super.get(key);
        if (obj == null)
            return null;
        if (obj.getClass().equals(new String[] {}.getClass()))
            return (String[]) obj;
        return null;
    }

    /**
     * -1 stands for a missing key, a null key or a value of another type, so a stored -1 reads the
     * same as absence.
     */
    public int getInteger(String key) {

        if (key == null)
            return -1;
        Object obj = super.get(key);
        if (obj == null)
            return -1;
        if (obj.getClass().getName().equalsIgnoreCase("java.lang.Integer"))
            return ((Integer) obj).intValue();
        return -1;
    }

    public int[] getIntegerList(String key) {

        if (key == null)
            return null;
        Object obj = super.get(key);
        if (obj == null)
            return null;
        if (obj.getClass().equals(new int[] {}.getClass()))
            return (int[]) obj;
        return null;
    }

    public VsBinary getBinary(String key) {

        if (key == null)
            return null;
        Object obj = super.get(key);
        if (obj == null)
            return null;
        if (obj.getClass().getName().equalsIgnoreCase("com.fentelor.util.VsBinary"))
            return (VsBinary) obj;
        return null;
    }

    public VsBinary[] getBinaryList(String key) {

        if (key == null)
            return null;
        Object obj = super.get(key);
        if (obj == null)
            return null;
        if (obj.getClass().equals(new VsBinary[] {}.getClass()))
            return (VsBinary[]) obj;
        return null;
    }

    /**
     * Populates the HashMap from the VsProperties Document.
     * 
     * @param vsPropertiesDoc
     *            a Document of VsProperties.
     */
    public void fromDOM(Document vsPropertiesDoc) {

        // No VsProperty node then simply returns
        int rowCount = 0;
        String tagStr = null;
        String typeStr = null;
        String nameStr = null;
        Element vsProperty = null;
        Element vsProperties = null;
        Node childNode = null;
        NodeList linkedChildren = null;
        NodeList vsPropertyList = null;
        NodeList vsPropertyNodeList = null;

        vsProperties = vsPropertiesDoc.getDocumentElement();
        // getElementsByTagName matches VsProperty elements at any depth, so those inside Row
        // elements are also read here and stored as scalars. The row pass below replaces them with
        // arrays under the same names when a row count is found.
        vsPropertyList = vsProperties.getElementsByTagName(OUT_VSPROPERTY);

        // Scans through the VsProperty node list and fills the array and arraylist list
        for (int i = 0; i < vsPropertyList.getLength(); i++) {

            vsProperty = (Element) vsPropertyList.item(i);
            nameStr = vsProperty.getAttribute(OUT_VSPROPERTY_NAME);
            if (nameStr == null)
                continue;

            typeStr = vsProperty.getAttribute(OUT_VSPROPERTY_TYPE);
            if (typeStr == null)
                typeStr = typeStr.getClass().getName();

            linkedChildren = vsProperty.getChildNodes();

            // Goes to TEXT node
            for (int j = 0; j < linkedChildren.getLength(); j++) {

                childNode = linkedChildren.item(j);

                // make sure it's not a commented node
                if (childNode.getNodeType() != Node.TEXT_NODE)
                    continue;

                // Only String and Integer types are stored in this pass; VsBinary or any other
                // type attribute leaves the map unchanged.
                if (typeStr.equals(dummyString.getClass().getName()))
                    setString(nameStr, childNode.getNodeValue());
                else if (typeStr.equals(dummyInteger.getClass().getName()))
                    setInteger(nameStr, Integer.parseInt(childNode.getNodeValue()));
                // The row count is parsed from the property named by VsConstants.QM_ROWCOUNT
                // whatever its type attribute says, and non-numeric text throws
                // NumberFormatException.
                if (nameStr.equals(VsConstants.QM_ROWCOUNT))
                    rowCount = Integer.parseInt(childNode.getNodeValue());

            }
        }

        if (rowCount <= 0)
            return;

        vsPropertyList = vsProperties.getElementsByTagName(OUT_VSPROPERTIES_ROW);

        // The row arrays cannot hold more rows than the document carries
        if (rowCount > vsPropertyList.getLength())
            rowCount = vsPropertyList.getLength();

        if (rowCount <= 0)
            return;

        for (int i = 0; i < vsPropertyList.getLength(); i++) {

            vsProperty = (Element) vsPropertyList.item(i);
            tagStr = vsProperty.getAttribute(OUT_VSPROPERTIES_ROW_ROWNUM);
            int index;
            if (tagStr != null && tagStr.length() > 0) {

                // A non-numeric index throws NumberFormatException and stops the whole load.
                index = Integer.parseInt(tagStr);

                // Row indexes are 1-based. With rowCount 3, index "2" goes to slot 1, while "0",
                // "4" or a missing index all fall into slot 0 and overwrite whatever that slot
                // held.
                if (index > rowCount || index < 1) {

                    index = 0;

                } else {

                    index--;

                }

            } else {

                index = 0;

            }

            vsPropertyNodeList = vsProperty.getChildNodes();

            for (int j = 0; j < vsPropertyNodeList.getLength(); j++) {

                childNode = vsPropertyNodeList.item(j);

                // Is this a VsProperty child?
                if (!childNode.getNodeName().equals(OUT_VSPROPERTY))
                    continue;

                // The first text child is taken; with no text this is null, which is stored as a
                // null String or makes Integer.parseInt throw for an Integer entry.
                String nodeValue = getTextNode(childNode);
                String theType = getNodeAttribute(childNode, OUT_VSPROPERTY_TYPE);
                if (theType == null)
                    theType = dummyString.getClass().getName();

                String theName = getNodeAttribute(childNode, OUT_VSPROPERTY_NAME);

                // The first Row element starts fresh arrays, discarding any scalar or array
                // already stored under the same name.
                if (i == 0) {

                    if (theType.equals(dummyString.getClass().getName())) {

                        String[] array;
                        array = new String[rowCount];
                        for (int k = 0; k < rowCount; k++)
                            array[k] = null;
                        array[index] = nodeValue;
                        setStringList(theName, array);

                    } else if (theType.equals(dummyInteger.getClass().getName())) {

                        int[] array;
                        array = new int[rowCount];
                        // Slots that no Row fills keep the int default of 0, while String slots
                        // stay null.
                        array[index] = Integer.parseInt(nodeValue);
                        setIntegerList(theName, array);

                    }

                } else {

                    if (theType.equals(dummyString.getClass().getName())) {

                        String[] array = getStringList(theName);
                        // An existing array is reused only when its length matches rowCount;
                        // otherwise the values gathered from earlier rows are dropped.
                        if (array == null || array.length != rowCount)
                            array = new String[rowCount];
                        array[index] = nodeValue;
                        setStringList(theName, array);

                    } else if (theType.equals(dummyInteger.getClass().getName())) {

                        int[] array = getIntegerList(theName);
                        if (array == null || array.length != rowCount)
                            array = new int[rowCount];
                        array[index] = Integer.parseInt(nodeValue);
                        setIntegerList(theName, array);

                    }

                }

            }

        }

    }

    /**
     * Returns the node's TEXT data.
     *
     * @param theNode the concerned <code>Node</code>
     * @return the TEXT value, <code>null</code> otherwise.
     */
    private String getTextNode(Node theNode) {

        Node childNode;
        String retCode = null;

        NodeList linkedChildren = theNode.getChildNodes();

        // Goes to TEXT node
        for (int i = 0; i < linkedChildren.getLength(); i++) {

            childNode = linkedChildren.item(i);

            if (childNode.getNodeType() == Node.TEXT_NODE) {

                retCode = childNode.getNodeValue();
                break;

            }

        }

        return retCode;
    }

    /**
     * Returns the value of the node's attribute.
     *
     * @param theNode the concerned <code>Node</code>
     * @param theAttribute the attribute name
     * @return the attribute value.
     */
    private String getNodeAttribute(Node theNode, String theAttribute) {

        // getNamedItem returns null for an absent attribute, so a VsProperty without the requested
        // attribute makes this call throw NullPointerException.
        return theNode.getAttributes().getNamedItem(theAttribute).getNodeValue();
    }

    /**
     * Converts the output VsProperties to the DOM format.
     * 
     * @return the Document containing the VsProperties.
     */
    public Document toDOM() {

        Document doc = null;
        Element vsProperties = null;

        Element[] vsRow = null;

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

        try {

            DocumentBuilder builder = factory.newDocumentBuilder();
            // doc stays null until this point, so a factory failure makes the method return null.
            doc = builder.newDocument();

            vsProperties = doc.createElement(OUT_VSPROPERTIES);
            vsProperties.setAttribute(VSPROPERTIES_VERSION_STR, VSPROPERTIES_VERSION1);
            doc.appendChild(vsProperties);

            // HashMap iteration order is unspecified, so the order of properties in the output is
            // not fixed.
            Iterator iterator = entrySet().iterator();
            Map.Entry entry;
            Object value;
            // vsRow has rowCount slots, which hold every array value, and is null when the count is
            // not positive.
            int rowCount = getRowCount();

            if (rowCount > 0)
                vsRow = new Element[rowCount];

            for (int i = 0; i < rowCount; i++) {

                vsRow[i] = doc.createElement(OUT_VSPROPERTIES_ROW);
                // Row numbering starts at 1, matching the 1-based index that fromDOM subtracts one
                // from.
                vsRow[i].setAttribute(OUT_VSPROPERTIES_ROW_ROWNUM, String.valueOf(i + 1));

            }

            while (iterator.hasNext()) {

                entry = (Map.Entry) iterator.next();
                value = entry.getValue();

                // The type attribute is the value's class name; for arrays, the element class name,
                // as toXML writes it.
                if (value instanceof Integer || value instanceof String || value instanceof VsBinary)
                    addDOMChild(doc, vsProperties, (String) entry.getKey(), value.toString(), value.getClass().getName());
                else if (value instanceof int[]) {

                    int[] elements = (int[]) value;

                    // Element i goes into Row i; since getRowCount is at least every array's
                    // length, each index has a Row.
                    for (int i = 0; i < elements.length; i++)
                        addDOMChild(doc, vsRow[i], (String) entry.getKey(), String.valueOf(elements[i]), dummyInteger.getClass().getName());

                } else if (value instanceof Integer[]) {

                    Integer[] elements = (Integer[]) value;

                    for (int i = 0; i < elements.length; i++)
                        addDOMChild(doc, vsRow[i], (String) entry.getKey(), elements[i].toString(), dummyInteger.getClass().getName());

                } else if (value instanceof String[]) {

                    String[] elements = (String[]) value;

                    for (int i = 0; i < elements.length; i++)
                        addDOMChild(doc, vsRow[i], (String) entry.getKey(), elements[i], dummyString.getClass().getName());

                } else if (value instanceof VsBinary[]) {

                    VsBinary[] elements = (VsBinary[]) value;

                    for (int i = 0; i < elements.length; i++)
                        addDOMChild(doc, vsRow[i], (String) entry.getKey(), elements[i].toString(), dummyBinary.getClass().getName());

                }

            }

            // Rows are attached after the loop, so in the document every scalar VsProperty comes
            // before the Row elements.
            for (int i = 0; i < rowCount; i++)
                vsProperties.appendChild(vsRow[i]);

            return doc;

        } catch (ParserConfigurationException e) {

            // The exception is only printed, and doc, still null here, is returned to the caller.
            e.printStackTrace();

        }

        return doc;

    }

    /**
     * Add a VsProperty child node to the <code>father</code> node.
     * 
     * @param theDoc
     *            The DOM document.
     * @param theName
     *            the name of the data in Vs
     * @param theValue
     *            the data in string
     * @param theType
     *            the data type
     */
    private void addDOMChild(Document theDoc, Element theFatherNode, String theName, String theValue, String theType) {

        // The type attribute is written as given, so fromDOM recognises it only when it equals the
        // String or Integer class name.
        Element vsProperty = theDoc.createElement(OUT_VSPROPERTY);
        vsProperty.setAttribute(OUT_VSPROPERTY_NAME, theName);
        vsProperty.setAttribute(OUT_VSPROPERTY_TYPE, theType);
        vsProperty.appendChild(theDoc.createTextNode(theValue));
        theFatherNode.appendChild(vsProperty);

    }

    /**
     * Returns the number of rows: qmRowCount, or the length of the longest array value when that is
     * larger.
     */
    private int getRowCount() {

        // Starts at -1 when qmRowCount is absent. Example: qmRowCount 2 with a String[] of length
        // 4 gives 4, and no qmRowCount with no array values gives -1.
        int rowCount = getInteger(VsConstants.QM_ROWCOUNT);
        for (Iterator iterator = values().iterator(); iterator.hasNext();) {
            Object value = iterator.next();
            if (value instanceof int[])
                rowCount = Math.max(rowCount, ((int[]) value).length);
            else if (value instanceof Object[])
                rowCount = Math.max(rowCount, ((Object[]) value).length);
        }
        return rowCount;
    }

    /**
     * Converts the output VsProperties to the XML format.
     *
     * @return the XML format of <code>VsProperties</code>.
     */
    public String toXML() {

        int i, rowCount;
        Map.Entry entry;

        String xmlDataString = new String();
        boolean isVector = false;

        String vsProperties = XML_LEFT + OUT_VSPROPERTIES + " " + VSPROPERTIES_VERSION_STR + "=\"" + VSPROPERTIES_VERSION1 + "\"" + XML_RIGHT + "\n";

        String vsPropertyValue = null;

        Object value;
        Iterator iterator = entrySet().iterator();

        String[] rows = null;
        rowCount = getRowCount();

        if (rowCount > 0) {

            // One opening Row tag per row, numbered from 1; the properties are appended to these
            // strings and the tags are closed at the end.
            rows = new String[rowCount];

            for (i = 0; i < rowCount; i++)
                rows[i] = XML_LEFT + OUT_VSPROPERTIES_ROW + " " + OUT_VSPROPERTIES_ROW_ROWNUM + "=\"" + String.valueOf(i + 1) + "\"" + XML_RIGHT + "\n";

        }

        while (iterator.hasNext()) {

            entry = (Map.Entry) iterator.next();
            value = entry.getValue();

            // Scalars are appended straight after the root tag, in map iteration order, ahead of
            // all rows.
            if (value instanceof Integer || value instanceof String || value instanceof VsBinary) {

                vsPropertyValue = BaseConversion.XMLRecode(value.toString());
                vsProperties = vsProperties + XML_LEFT + OUT_VSPROPERTY + " " + OUT_VSPROPERTY_NAME + "=\"" + BaseConversion.XMLRecode((String) entry.getKey()) + "\" " + OUT_VSPROPERTY_TYPE + "=\""
                        + BaseConversion.XMLRecode(value.getClass().getName()) + "\" " + XML_RIGHT + vsPropertyValue + XML_LEFT + "/" + OUT_VSPROPERTY + XML_RIGHT + "\n";

            } else if (value instanceof int[]) {

                // Marks that at least one array was seen; without it the Row strings are never
                // emitted.
                isVector = true;

                int[] elements = (int[]) value;

                // Element i is appended to row i; getRowCount guarantees a row string for each
                // index.
                for (i = 0; i < elements.length; i++)
                    rows[i] = rows[i] + XML_LEFT + OUT_VSPROPERTY + " " + OUT_VSPROPERTY_NAME + "=\"" + BaseConversion.XMLRecode((String) entry.getKey()) + "\" " + OUT_VSPROPERTY_TYPE + "=\""
                            + BaseConversion.XMLRecode(dummyInteger.getClass().getName()) + "\" " + XML_RIGHT + BaseConversion.XMLRecode(String.valueOf(elements[i])) + XML_LEFT + "/" + OUT_VSPROPERTY
                            + XML_RIGHT + "\n";

            } else if (value instanceof String[]) {

                isVector = true;

                String[] elements = (String[]) value;

                for (i = 0; i < elements.length; i++)
                    rows[i] = rows[i] + XML_LEFT + OUT_VSPROPERTY + " " + OUT_VSPROPERTY_NAME + "=\"" + BaseConversion.XMLRecode((String) entry.getKey()) + "\" " + OUT_VSPROPERTY_TYPE + "=\""
                            + BaseConversion.XMLRecode(dummyString.getClass().getName()) + "\" " + XML_RIGHT + BaseConversion.XMLRecode(elements[i]) + XML_LEFT + "/" + OUT_VSPROPERTY + XML_RIGHT + "\n";

            } else if (value instanceof VsBinary[]) {

                isVector = true;

                VsBinary[] elements = (VsBinary[]) value;

                for (i = 0; i < elements.length; i++)
                    rows[i] = rows[i] + XML_LEFT + OUT_VSPROPERTY + " " + OUT_VSPROPERTY_NAME + "=\"" + BaseConversion.XMLRecode((String) entry.getKey()) + "\" " + OUT_VSPROPERTY_TYPE + "=\""
                            + BaseConversion.XMLRecode(dummyBinary.getClass().getName()) + "\" " + XML_RIGHT + BaseConversion.XMLRecode(elements[i].toString()) + XML_LEFT + "/" + OUT_VSPROPERTY + XML_RIGHT
                            + "\n";

            }

        }

        // With only scalar values, no Row elements are written even when qmRowCount is positive.
        if (isVector)
            for (i = 0; i < rowCount; i++)
                vsProperties = vsProperties + rows[i] + XML_LEFT + "/" + OUT_VSPROPERTIES_ROW + XML_RIGHT + "\n";

        // Closes the root; no XML declaration is added.
        return vsProperties + XML_LEFT + "/" + OUT_VSPROPERTIES + XML_RIGHT;

    }

    /**
     * Prints internal content to the given stream.
     *
     * @param theStream
     *            Where the content is printed, usually stdout or stderr.
     */
    public void list(PrintStream theStream) {

        // The last element of an array is printed after the loop, without a comma; an empty
        // array prints as {}.
        Object obj;
        theStream.println("-- listing VsProperties --");

        for (Iterator more = entrySet().iterator(); more.hasNext();) {

            Map.Entry entry = (Map.Entry) more.next();
            obj = entry.getValue();

            if (obj instanceof int[]) {

                int[] elements = (int[]) obj;

                theStream.print(entry.getKey() + "= {");

                for (int i = 0; i < elements.length - 1; i++)
                    theStream.print(elements[i] + ",");

                // Example: an int[] {4,7} under key "a" prints "a= {4,7}".
                theStream.println((elements.length > 0 ? elements[elements.length - 1] + "" : "") + "}");

            } else if (obj instanceof String[]) {

                String[] elements = (String[]) obj;

                theStream.print(entry.getKey() + "= {");

                for (int i = 0; i < elements.length - 1; i++)
                    theStream.print(elements[i] + ",");

                theStream.println((elements.length > 0 ? elements[elements.length - 1] + "" : "") + "}");

            } else if (obj instanceof VsBinary[]) {

                VsBinary[] elements = (VsBinary[]) obj;

                theStream.print(entry.getKey() + "= {");

                for (int i = 0; i < elements.length - 1; i++)
                    theStream.print(elements[i].toString() + ",");

                // The last element is joined through string concatenation, so a null VsBinary
                // there prints as "null".
                theStream.println((elements.length > 0 ? elements[elements.length - 1] + "" : "") + "}");

            } else
                theStream.println(entry.getKey() + "=" + obj);
        }

    }

}
