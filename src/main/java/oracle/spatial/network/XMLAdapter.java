/*
 * Converts a Network object graph to and from an XML document, with element names in a network
 * namespace and geometries in GML. Reading validates the input against an XML Schema loaded from
 * the classpath and parses it into a DOM. It then reads database metadata, which decides which
 * factory builds the network, and fills an ID-keyed node map. Links look up their end nodes in
 * that map, parent links are wired only after every link exists, and paths look up both maps.
 * Writing prints the same element names by hand to a Writer: network attributes, database
 * metadata, statistics, then nodes, links and paths. Every method is static, and the lookup maps
 * live only inside one read call.
 */
package oracle.spatial.network;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.util.GML;
import oracle.xml.parser.schema.XMLSchema;
import oracle.xml.parser.schema.XSDBuilder;
import oracle.xml.parser.schema.XSDException;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.NSResolver;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XMLParseException;
import oracle.xml.util.XMLException;

import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Holds only static methods and one private nested type, and nothing in it keeps state between
 * calls. The private constructor below stops anyone from creating an instance.
 */
class XMLAdapter
{
    /**
     * Every XPath on the read side matches elements by local-name() together with this
     * namespace-uri(), so the prefix a source document binds does not affect matching. The write
     * side binds this namespace to the literal prefix ndm on the root element.
     */
    private static final String NDM_NAMESPACE_URI = "http://xmlns.oracle.com/spatial/network";
    /**
     * The read side looks only for Point or LineString children in this namespace inside a
     * geometry element. The write side binds it to the literal prefix gml.
     */
    private static final String GML_NAMESPACE_URI = "http://www.opengis.net/gml";


    /**
     * Carries the child values of one databaseMetadata element. A field is null whenever its child
     * element was absent, and convertNetworkElementToNetworkObject reads each null as "fall back
     * to a derived default". The four GeometryMetadata fields hold the nested blocks of table
     * name, column name, srid and dimension count.
     */
    private static class DatabaseMetadata
    {
        String user;
        String nodeTableName;
        String linkTableName;
        String pathTableName;
        String pathLinkTableName;
        String partitionTableName;
        String lrsTableName;
        String nodeCostColumnName;
        String linkCostColumnName;
        String pathCostColumnName;
        String nodeGeometryColumnName;
        String linkGeometryColumnName;
        String pathGeometryColumnName;
        String lrsGeometryColumnName;
        GeometryMetadata nodeGeometryMetadata;
        GeometryMetadata linkGeometryMetadata;
        GeometryMetadata pathGeometryMetadata;
        GeometryMetadata lrsGeometryMetadata;
    }


    private XMLAdapter() { /* cannot instantiate */ }

    //
    // XMLRead API
    //
    public static Network readNetworkFromXML(Reader reader)
        throws IOException, XMLParseException, XMLException,
               XSDException, NetworkDataException
    {
        // Builds a schema-validating DOM parser, parses the whole input, and converts the root
        // Network element. A SAXException that is an XMLParseException is rethrown to the caller.
        // Any other SAXException makes the method return null, so callers must check the result.
        // The Reader is not closed here; the caller owns it.
        try
        {
	    // Setup validator

            URL schemaURL =
                ClassLoader.getSystemResource("oracle/spatial/network/xmlschemas/network.xsd");

            // The schema is found as a resource through the system class loader, not through this
            // class's own loader. When it is not found, no parsing takes place and the caller gets
            // an IOException.
            if (schemaURL == null)
            {
                throw new IOException("Could not find XML Schema file within ClassLoader!");
            }

            // The XSD is built again on every call, because nothing caches the resulting schema
            // between reads.
            XMLSchema schema = new XSDBuilder().build(schemaURL);
            DOMParser parser = new DOMParser();

            parser.setXMLSchema(schema);
            // With schema validation on, the parser rejects documents that do not conform. The
            // reads of required values further down call Integer.parseInt directly and do no null
            // checks of their own.
            parser.setValidationMode(DOMParser.SCHEMA_VALIDATION);
	    // Whitespace is kept in the DOM. getTextFromSimpleChildElement trims each text value
	    // instead, so a value like " 12 " still parses.
	    parser.setPreserveWhitespace(true);

	    // Parse the XML file for checking

            parser.parse(reader);

            XMLDocument doc = parser.getDocument();
            // The root element also serves as the NSResolver for every XPath below. The
            // expressions test local-name and namespace-uri rather than prefixes, so the resolver
            // does not decide which elements match.
            XMLElement root = (XMLElement) doc.getDocumentElement();

            // The absolute XPath selects the root only when it is a Network element in the network
            // namespace. Otherwise it selects nothing, and a null element is handed to the
            // converter.
            return convertNetworkElementToNetworkObject((XMLElement)doc.selectSingleNode("/*[local-name(.)='Network' and namespace-uri(.)='" +
                                                                                         NDM_NAMESPACE_URI + "']", root),
                                                        root);
        }
        catch (SAXException ex)
        {
            if (ex instanceof XMLParseException)
            {
                throw (XMLParseException)ex;
            }

            return null;
        }
    }

    /**
     * Package-private, so other code can convert an already parsed element. The order of steps
     * matters. First the category and geometryType values, with the metadata, pick the factory and
     * the table names. Nodes come next, then links, which need the nodes. Parent links are wired
     * after that, and paths come last because they need both nodes and links.
     */
    static Network convertNetworkElementToNetworkObject(XMLElement networkElem, NSResolver resolver)
        throws NetworkDataException, XMLException
    {
        // The name is uppercased and also serves as the stem for default table names. For example,
        // a name of "roads" becomes ROADS, and an unnamed node table then defaults to ROADS_NODE$.
        String networkName = getTextFromSimpleChildElement(networkElem, "name", NDM_NAMESPACE_URI, resolver).toUpperCase();

        String category = getTextFromSimpleChildElement(networkElem, "category", NDM_NAMESPACE_URI, resolver);

        String linkType = getTextFromSimpleChildElement(networkElem, "linkType", NDM_NAMESPACE_URI, resolver);

        // Read in network statistics

        String noOfNodesStr =
            getTextFromSimpleChildElement(networkElem, "noOfNodes", NDM_NAMESPACE_URI, resolver);
        String noOfLinksStr =
            getTextFromSimpleChildElement(networkElem, "noOfLinks", NDM_NAMESPACE_URI, resolver);
        String noOfPathsStr =
            getTextFromSimpleChildElement(networkElem, "noOfPaths", NDM_NAMESPACE_URI, resolver);
        String noOfPartitionsStr =
            getTextFromSimpleChildElement(networkElem, "noOfPartitions", NDM_NAMESPACE_URI, resolver);
        String noOfHierarchyLevelsStr =
            getTextFromSimpleChildElement(networkElem, "noOfHierarchyLevels", NDM_NAMESPACE_URI, resolver);

        // The node, link and path counts are required and parsed directly. They are checked later
        // against the number of matching child elements.
        int noOfNodes = Integer.parseInt(noOfNodesStr);
        int noOfLinks = Integer.parseInt(noOfLinksStr);
        int noOfPaths = Integer.parseInt(noOfPathsStr);
        // Partition and hierarchy-level counts are optional and default to 1 when their element is
        // absent. For example, a document with no noOfHierarchyLevels builds a network with one
        // level.
        int noOfPartitions = (noOfPartitionsStr != null) ? Integer.parseInt(noOfPartitionsStr) : 1;
        int noOfHierarchyLevels = (noOfHierarchyLevelsStr != null) ? Integer.parseInt(noOfHierarchyLevelsStr) : 1;

        // Retrieve database metadata

        XMLElement dbMetadataElem =
            (XMLElement)networkElem.selectSingleNode("*[local-name(.)='databaseMetadata' and namespace-uri(.)='" + NDM_NAMESPACE_URI + "']", resolver);
        // Every table-name and column-name override used by the three factory calls below comes
        // from this object.
        DatabaseMetadata dbMetadata =
            convertDatabaseMetadataElementToDatabaseMetadataObject(dbMetadataElem, resolver);

        // Create network object

        Network network = null;

        // The comparison is exact and case-sensitive. Any category other than SPATIAL_NETWORK,
        // including a misspelled one, takes the logical-network branch at the end.
        if (category.equals("SPATIAL_NETWORK"))
        {
            String geometryType =
                getTextFromSimpleChildElement(networkElem, "geometryType", NDM_NAMESPACE_URI, resolver);

            // A spatial network has no default geometry type, so a missing value stops the read
            // here.
            if (geometryType == null)
            {
                throw new NetworkDataException("geometryType must be provided when specifying a Spatial Network");
            }

            if (geometryType.equals("SDO_GEOMETRY_TYPE"))
            {
                // The SRID comes from the first geometry metadata present, checked in the order
                // node, link, path, and is 0 when none is present. For example, with no node block
                // and a link block of srid 5, the network gets srid 5.
                int srid = (dbMetadata.nodeGeometryMetadata != null)
                                    ? dbMetadata.nodeGeometryMetadata.getSrid()
                           : (dbMetadata.linkGeometryMetadata != null)
                                    ? dbMetadata.linkGeometryMetadata.getSrid()
                           : (dbMetadata.pathGeometryMetadata != null)
                                    ? dbMetadata.pathGeometryMetadata.getSrid()
                           : 0;

                // The dimension count follows the same node, link, path order as the SRID, and
                // defaults to 2 when no geometry metadata block exists.
                int noOfDims = (dbMetadata.nodeGeometryMetadata != null)
                                    ? dbMetadata.nodeGeometryMetadata.getNoOfDims()
                               : (dbMetadata.linkGeometryMetadata != null)
                                    ? dbMetadata.linkGeometryMetadata.getNoOfDims()
                               : (dbMetadata.pathGeometryMetadata != null)
                                    ? dbMetadata.pathGeometryMetadata.getNoOfDims()
                               : 2;

                // Each table name is resolved in three steps: the explicit name uppercased, else
                // the matching geometry metadata table uppercased, else the network name plus a
                // suffix. Column names are passed as given, without uppercasing. The node cost
                // column defaults to null and the link cost column to "COST". For example, network
                // ROADS with only a link block naming table road_links gets link table ROAD_LINKS
                // and node table ROADS_NODE$.
                network = NetworkFactory.createSDONetwork(networkName, noOfHierarchyLevels,
                                                          linkType.equals("DIRECTED"),
                                                          srid, noOfDims,
                                                          (dbMetadata.nodeTableName != null)
                                                            ? dbMetadata.nodeTableName.toUpperCase()
                                                          : (dbMetadata.nodeGeometryMetadata != null)
                                                            ? dbMetadata.nodeGeometryMetadata.getTableName().toUpperCase()
                                                          : networkName + "_NODE$",
                                                          (dbMetadata.nodeGeometryColumnName != null)
                                                            ? dbMetadata.nodeGeometryColumnName
                                                          : (dbMetadata.nodeGeometryMetadata != null)
                                                            ? dbMetadata.nodeGeometryMetadata.getColumnName()
                                                          : "GEOMETRY",
                                                          (dbMetadata.nodeCostColumnName != null)
                                                            ? dbMetadata.nodeCostColumnName
                                                            : null,
                                                          (dbMetadata.linkTableName != null)
                                                            ? dbMetadata.linkTableName.toUpperCase()
                                                          : (dbMetadata.linkGeometryMetadata != null)
                                                            ? dbMetadata.linkGeometryMetadata.getTableName().toUpperCase()
                                                          : networkName + "_LINK$",
                                                          (dbMetadata.linkGeometryColumnName != null)
                                                            ? dbMetadata.linkGeometryColumnName
                                                          : (dbMetadata.linkGeometryMetadata != null)
                                                            ? dbMetadata.linkGeometryMetadata.getColumnName()
                                                          : "GEOMETRY",
                                                          (dbMetadata.linkCostColumnName != null)
                                                            ? dbMetadata.linkCostColumnName
                                                            : "COST",
                                                          (dbMetadata.pathTableName != null)
                                                            ? dbMetadata.pathTableName.toUpperCase()
                                                          : (dbMetadata.pathGeometryMetadata != null)
                                                            ? dbMetadata.pathGeometryMetadata.getTableName().toUpperCase()
                                                          : networkName + "_PATH$",
                                                          (dbMetadata.pathGeometryColumnName != null)
                                                            ? dbMetadata.pathGeometryColumnName
                                                          : (dbMetadata.pathGeometryMetadata != null)
                                                                     ? dbMetadata.pathGeometryMetadata.getColumnName()
                                                                     : "GEOMETRY",
                                                          (dbMetadata.pathLinkTableName != null)
                                                            ? dbMetadata.pathLinkTableName.toUpperCase()
                                                            : networkName + "_PLINK$");

                // Setup geometry metadata object in NetworkMetadata object

                if (dbMetadata.nodeGeometryMetadata != null)
                {
                    // The parsed geometry metadata blocks are stored on the network's metadata.
                    // writeDatabaseMetadataToXML reads them back from there when the network is
                    // serialized.
                    network.getMetadata().setNodeGeomMetadata(dbMetadata.nodeGeometryMetadata);
                }

                if (dbMetadata.linkGeometryMetadata != null)
                {
                    network.getMetadata().setLinkGeomMetadata(dbMetadata.linkGeometryMetadata);
                }

                if (dbMetadata.pathGeometryMetadata != null)
                {
                    network.getMetadata().setPathGeomMetadata(dbMetadata.pathGeometryMetadata);
                }
            }
            else if (geometryType.equals("LRS_GEOMETRY_TYPE"))
            {
                // An LRS network needs a table name from at least one of two sources. This guard
                // is what allows the LRS table argument below to fall back to
                // lrsGeometryMetadata.getTableName() without a null check.
                if (dbMetadata.lrsGeometryMetadata == null && dbMetadata.lrsTableName == null)
                {
                    throw new NetworkDataException("LRS_GEOMETRY_TYPE specified, but no LRS table name given!!!");
                }

                // Unlike the SDO branch, the SRID and dimension count come only from the LRS
                // metadata, and the node and link table names never consult geometry metadata.
                // Path names may still fall back to the path geometry block.
                network = NetworkFactory.createLRSNetwork(networkName, noOfHierarchyLevels,
                                                          linkType.equals("DIRECTED"),
                                                          (dbMetadata.lrsGeometryMetadata != null)
                                                                     ? dbMetadata.lrsGeometryMetadata.getSrid()
                                                                     : 0,
                                                          (dbMetadata.lrsGeometryMetadata != null)
                                                                     ? dbMetadata.lrsGeometryMetadata.getNoOfDims()
                                                                     : 2,
                                                          (dbMetadata.nodeTableName != null)
                                                                     ? dbMetadata.nodeTableName.toUpperCase()
                                                                     : networkName + "_NODE$",
                                                          (dbMetadata.nodeCostColumnName != null)
                                                                     ? dbMetadata.nodeCostColumnName
                                                                     : null,
                                                          (dbMetadata.linkTableName != null)
                                                                     ? dbMetadata.linkTableName.toUpperCase()
                                                                     : networkName + "_LINK$",
                                                          (dbMetadata.linkCostColumnName != null)
                                                                     ? dbMetadata.linkCostColumnName
                                                                     : "COST",
                                                          (dbMetadata.lrsTableName != null)
                                                                     ? dbMetadata.lrsTableName.toUpperCase()
                                                                     : dbMetadata.lrsGeometryMetadata.getTableName().toUpperCase(),
                                                          (dbMetadata.lrsGeometryColumnName != null)
                                                                     ? dbMetadata.lrsGeometryColumnName
                                                                     : (dbMetadata.lrsGeometryMetadata != null)
                                                                               ? dbMetadata.lrsGeometryMetadata.getColumnName()
                                                                               : "GEOMETRY",
                                                          (dbMetadata.pathTableName != null)
                                                                     ? dbMetadata.pathTableName.toUpperCase()
                                                                     : (dbMetadata.pathGeometryMetadata != null)
                                                                               ? dbMetadata.pathGeometryMetadata.getTableName().toUpperCase()
                                                                               : networkName + "_PATH$",
                                                          (dbMetadata.pathGeometryColumnName != null)
                                                                     ? dbMetadata.pathGeometryColumnName
                                                                     : (dbMetadata.pathGeometryMetadata != null)
                                                                               ? dbMetadata.pathGeometryMetadata.getColumnName()
                                                                               : "GEOMETRY",
                                                          (dbMetadata.pathLinkTableName != null)
                                                                     ? dbMetadata.pathLinkTableName.toUpperCase()
                                                                     : networkName + "_PLINK$");

                // Setup geometry metadata object in NetworkMetadata object

                if (dbMetadata.lrsGeometryMetadata != null)
                {
                    // Only the LRS and path blocks are attached here. Node or link geometry
                    // metadata present in the document is parsed but not stored on an LRS network.
                    network.getMetadata().setLRSGeomMetadata(dbMetadata.lrsGeometryMetadata);
                }

                if (dbMetadata.pathGeometryMetadata != null)
                {
                    network.getMetadata().setPathGeomMetadata(dbMetadata.pathGeometryMetadata);
                }
            }
            else // TOPO_GEOMETRY_TYPE
            {
                // Any geometryType other than the two handled above ends up here, not only
                // TOPO_GEOMETRY_TYPE, and the read fails.
                throw new NetworkDataException("Network Data Model Java API does not support networks with geometryType TOPO_GEOMETRY_TYPE in this current release!!!");
            }
        }
        else // LOGICAL_NETWORK
        {
            // A logical network takes no SRID, dimension or geometry-column arguments. Table names
            // fall back to the network name plus suffix, the node cost column to null and the link
            // cost column to "COST".
            network = NetworkFactory.createLogicalNetwork(networkName, noOfHierarchyLevels,
                                                          linkType.equals("DIRECTED"),
                                                          (dbMetadata.nodeTableName != null)
                                                                     ? dbMetadata.nodeTableName.toUpperCase()
                                                                     : networkName + "_NODE$",
                                                          (dbMetadata.nodeCostColumnName != null)
                                                                     ? dbMetadata.nodeCostColumnName
                                                                     : null,
                                                          (dbMetadata.linkTableName != null)
                                                                     ? dbMetadata.linkTableName.toUpperCase()
                                                                     : networkName + "_LINK$",
                                                          (dbMetadata.linkCostColumnName != null)
                                                                     ? dbMetadata.linkCostColumnName
                                                                     : "COST",
                                                          (dbMetadata.pathTableName != null)
                                                                     ? dbMetadata.pathTableName.toUpperCase()
                                                                     : networkName + "_PATH$",
                                                          (dbMetadata.pathLinkTableName != null)
                                                                     ? dbMetadata.pathLinkTableName.toUpperCase()
                                                                     : networkName + "_PLINK$");
        }

        // The partition count and table name are set for every category. The table name stays null
        // when the metadata had no partitionTableName.
        network.getMetadata().setNoOfPartitions(noOfPartitions);
        network.getMetadata().setPartitionTableName(dbMetadata.partitionTableName);

        // Process nodes

        NodeList nodesList;

        Map nodeIDsToNodes = null;

        // The relative XPath "*" matches only direct children of the Network element, so Node
        // elements nested deeper are not counted or read.
        nodesList =
            networkElem.selectNodes("*[local-name(.)='Node' and namespace-uri(.)='" + NDM_NAMESPACE_URI + "']",
                                    resolver);

        // The number of Node elements must equal the declared count exactly, with no tolerance
        // either way.
        if (nodesList.getLength() != noOfNodes)
        {
            throw new NetworkDataException("# of node elements in XML document does not match value contained in <noOfNodes> element!");
        }

        // Sizing the map to ceil(n / 0.75) lets n entries fit without a rehash at load factor
        // 0.75. For example, 300 nodes give an initial capacity of 400.
        nodeIDsToNodes = new HashMap((int)Math.ceil(noOfNodes / 0.75), 0.75f);

        // The index i and the length len are reused by the link and path loops below.
        int i, len = nodesList.getLength();

        // A node may already be in the map as a bare parent placeholder. A parentNodeID that never
        // appears as its own Node element still adds an entry, so the map can end up larger than
        // noOfNodes, and every entry is added to the network.
        for (i = 0; i < len; i++)
        {
            convertNodeElementToNodeObjectAndMergeIntoNodeMap((XMLElement)nodesList.item(i), resolver, nodeIDsToNodes);
        }

        // Process links

        Map parentLinksMap = new HashMap();
        NodeList linksList;

        Map linkIDsToLinks = null;

        // parentLinksMap, declared just above, collects link-to-parent-ID pairs during this loop.
        // They are resolved only after all links exist, so a link may name a parent that appears
        // later in the document.
        linksList =
            networkElem.selectNodes("*[local-name(.)='Link' and namespace-uri(.)='" + NDM_NAMESPACE_URI + "']",
                                    resolver);

        // As with nodes, only direct Link children are counted, and their number must match the
        // declared count exactly.
        if (linksList.getLength() != noOfLinks)
        {
            throw new NetworkDataException("# of link elements in XML document does not match value contained in <noOfLinks> element!");
        }

        // Uses the same ceil(n / 0.75) sizing as the node map, so noOfLinks entries fit without a
        // rehash.
        linkIDsToLinks = new HashMap((int)Math.ceil(noOfLinks / 0.75), 0.75f);

        len = linksList.getLength();

        for (i = 0; i < len; i++)
        {
            // Each link resolves its start and end nodes against the completed node map. It
            // therefore relies on every Node element having been processed first.
            convertLinkElementToLinkObjectAndMergeIntoLinkMap((XMLElement)linksList.item(i),
                                                              resolver,
                                                              nodeIDsToNodes,
                                                              linkIDsToLinks,
                                                              parentLinksMap);
        }

        // Deal with parent links

        setParentLinksInLinkObjects(parentLinksMap, linkIDsToLinks);

        // Add nodes and links to network

        network.addNodes((Node[])nodeIDsToNodes.values().toArray(new Node[0]));
        // Links are added only after setParentLinksInLinkObjects has run, so each one already has
        // its parent set. Paths are added last, after they have resolved links from this same map.
        network.addLinks((Link[])linkIDsToLinks.values().toArray(new Link[0]));

        Map pathIDsToPaths = null;

        // Process paths

        NodeList pathsList =
            networkElem.selectNodes("*[local-name(.)='Path' and namespace-uri(.)='" + NDM_NAMESPACE_URI + "']",
                                    resolver);

        // Only direct Path children are counted, and their number must match noOfPaths exactly.
        if (pathsList.getLength() != noOfPaths)
        {
            throw new NetworkDataException("# of path elements in XML document does not match value contained in <noOfPaths> element!");
        }

        // Uses the same sizing rule as the node and link maps.
        pathIDsToPaths = new HashMap((int)Math.ceil(noOfPaths / 0.75), 0.75f);

        len = pathsList.getLength();

        for (i = 0; i < len; i++)
        {
            // Each path resolves its start node, end node and every listed link ID against the
            // maps built above. A single unknown ID stops the whole read.
            convertPathElementToPathObjectAndMergeIntoPathMap((XMLElement)pathsList.item(i),
                                                              resolver,
                                                              nodeIDsToNodes,
                                                              linkIDsToLinks,
                                                              pathIDsToPaths);
        }

        // Path IDs are unique in the result, because a later Path with the same ID replaces the
        // earlier entry in the map.
        network.addPaths((Path[])pathIDsToPaths.values().toArray(new Path[0]));

        return network;
    }

    /**
     * Merges one Node element into the shared map. It reuses an entry already created as a parent
     * placeholder and creates a new node otherwise. Name and type are set unconditionally, so an
     * absent element overwrites them with null. Other fields change only when their element is
     * present. A second Node element with the same ID updates the same object rather than adding a
     * new one.
     */
    private static void convertNodeElementToNodeObjectAndMergeIntoNodeMap(XMLElement nodeElem,
                                                                          NSResolver resolver,
                                                                          Map nodesMap)
        throws NetworkDataException, XMLException
    {
        String valStr;

        // Node ID

        valStr = getTextFromSimpleChildElement(nodeElem, "id", NDM_NAMESPACE_URI, resolver);
        // The id is required, and each node is keyed in the map by its boxed integer value.
        int nodeID = Integer.parseInt(valStr);

        Node node = (Node)nodesMap.get(new Integer(nodeID));

        if (node == null)
        {
            // Only create new Node object if Node with this ID has not been encountered
            // during processing so far.  If it has been encountered, it may only exist
            // as a parent node that was referenced by another node that was a child of
            // that parent.

            node = NetworkFactory.createNode(nodeID);
            nodesMap.put(new Integer(nodeID), node);
        }

        // Node Name

        valStr = getTextFromSimpleChildElement(nodeElem, "name", NDM_NAMESPACE_URI, resolver);
        // The name is set even when absent, which turns a name from an earlier duplicate element
        // back into null.
        node.setName(valStr);

        // Node Type

        valStr = getTextFromSimpleChildElement(nodeElem, "type", NDM_NAMESPACE_URI, resolver);
        node.setType(valStr);

        // Node Cost

        valStr = getTextFromSimpleChildElement(nodeElem, "cost", NDM_NAMESPACE_URI, resolver);

        if (valStr != null)
        {
            node.setCost(Double.parseDouble(valStr));
        }

        // isActive

        valStr = getTextFromSimpleChildElement(nodeElem, "isActive", NDM_NAMESPACE_URI, resolver);

        if (valStr != null)
        {
            // Only "true" in any case, or "1", counts as active. Any other present value, such as
            // "yes" or "0", sets the node inactive.
            boolean isActive = valStr.equalsIgnoreCase("true") || valStr.equals("1");

            node.setState(isActive);
        }

        // hierarchyLevel

        valStr = getTextFromSimpleChildElement(nodeElem, "hierarchyLevel", NDM_NAMESPACE_URI, resolver);

        if (valStr != null)
        {
            node.setHierarchyLevel(Integer.parseInt(valStr));
        }

        // parentNodeID

        valStr = getTextFromSimpleChildElement(nodeElem, "parentNodeID", NDM_NAMESPACE_URI, resolver);

        if (valStr != null)
        {
            // A parent not yet seen is created as a placeholder with only its ID. If its own Node
            // element comes later, that element fills in the placeholder instead of creating a
            // second object.
            int parentNodeID = Integer.parseInt(valStr);

            Node parentNode = (Node)nodesMap.get(new Integer(parentNodeID));

            if (parentNode == null)
            {
                parentNode = NetworkFactory.createNode(parentNodeID);
                nodesMap.put(new Integer(parentNodeID), parentNode);
            }

            node.setParentNode(parentNode);
        }

        // Component No.

        valStr = getTextFromSimpleChildElement(nodeElem, "componentNumber", NDM_NAMESPACE_URI, resolver);

        if (valStr != null)
        {
            node.setComponentNo(Integer.parseInt(valStr));
        }

        // partitionID

        valStr = getTextFromSimpleChildElement(nodeElem, "partitionID", NDM_NAMESPACE_URI, resolver);

        if (valStr != null)
        {
            node.setPartitionID(Integer.parseInt(valStr));
        }

        // Geometry of LRS Network related data

        valStr = getTextFromSimpleChildElement(nodeElem, "geomID", NDM_NAMESPACE_URI, resolver);

        if (valStr != null)
        {
            node.setGeomID(Integer.parseInt(valStr));
        }

        valStr = getTextFromSimpleChildElement(nodeElem, "measure", NDM_NAMESPACE_URI, resolver);

        if (valStr != null)
        {
            node.setMeasure(Double.parseDouble(valStr));
        }

        // geometry

        XMLElement geomElem =
            (XMLElement)nodeElem.selectSingleNode("*[local-name(.)='geometry' and namespace-uri(.)='" + NDM_NAMESPACE_URI + "']",
                                                  resolver);
        // The geometry element is optional. When it is absent the converter returns null and the
        // node keeps no geometry.
        JGeometry geom = null;

        try
        {
            geom = convertGeometryElementToJGeometryObject(geomElem, resolver);
        }
        catch (oracle.spatial.geometry.DataException ex)
        {
            // Geometry conversion errors are rethrown as NetworkDataException with the original
            // exception's text, so callers handle one exception type.
            throw new NetworkDataException(ex.toString());
        }

        if (geom != null)
        {
            // The geometry is converted first and its type checked afterwards. A LineString
            // supplied for a node therefore fails here rather than during parsing.
            if (geom.getType() != JGeometry.GTYPE_POINT)
            {
                throw new NetworkDataException("Geometry provided to node must be JGeometry.GTYPE_POINT!");
            }

            node.setGeometry(geom);
        }
    }

    /**
     * Turns one Link element into a Link and adds it to the links map. Unlike parent nodes, start
     * and end nodes are never created on demand: both IDs must already be in the node map. The
     * parent link ID is only recorded here and is resolved later, once every link exists.
     */
    private static void convertLinkElementToLinkObjectAndMergeIntoLinkMap(XMLElement linkElem,
                                                                          NSResolver resolver,
                                                                          Map nodesMap,
                                                                          Map linksMap,
                                                                          Map parentLinksMap)
        throws NetworkDataException, XMLException
    {
        String valStr;

        // Link ID

        valStr = getTextFromSimpleChildElement(linkElem, "id", NDM_NAMESPACE_URI, resolver);
        // The link ID is required. A later Link with the same ID replaces the earlier map entry.
        int linkID = Integer.parseInt(valStr);

        int startNodeID, endNodeID;

        // Start Node ID

        valStr = getTextFromSimpleChildElement(linkElem, "startNodeID", NDM_NAMESPACE_URI, resolver);
        startNodeID = Integer.parseInt(valStr);

        // The start node must already be in the node map. A missing node throws an error that
        // names the link ID.
        Node startNode = (Node)nodesMap.get(new Integer(startNodeID));

        if (startNode == null)
        {
            throw
                new NetworkDataException("startNode for link " +
                                         linkID + " does not exist!");
        }

        // End Node ID

        valStr = getTextFromSimpleChildElement(linkElem, "endNodeID", NDM_NAMESPACE_URI, resolver);
        endNodeID = Integer.parseInt(valStr);

        Node endNode = (Node)nodesMap.get(new Integer(endNodeID));

        if (endNode == null)
        {
            throw
                new NetworkDataException("endNode for link " +
                                         linkID + " does not exist!");
        }

        // The link is created with cost 1.0, which stays in place unless a cost element overrides
        // it below.
        Link link = NetworkFactory.createLink(linkID, startNode, endNode, 1.0); // unit link
        // The link is registered before its optional fields are read. If a later step throws, the
        // whole read fails anyway, so the half-filled entry is never used.
        linksMap.put(new Integer(linkID), link);

        // Link Name

        valStr = getTextFromSimpleChildElement(linkElem, "name", NDM_NAMESPACE_URI, resolver);
        link.setName(valStr);

        // Link Type

        valStr = getTextFromSimpleChildElement(linkElem, "type", NDM_NAMESPACE_URI, resolver);
        link.setType(valStr);

        // Link Cost

        valStr = getTextFromSimpleChildElement(linkElem, "cost", NDM_NAMESPACE_URI, resolver);

        if (valStr != null)
        {
            link.setCost(Double.parseDouble(valStr));
        }

        // isActive

        valStr = getTextFromSimpleChildElement(linkElem, "isActive", NDM_NAMESPACE_URI, resolver);

        if (valStr != null)
        {
            // Uses the same rule as nodes: "true" in any case, or "1", means active, and anything
            // else means inactive.
            boolean isActive = valStr.equalsIgnoreCase("true") || valStr.equals("1");

            link.setState(isActive);
        }

        // linkLevel

        valStr = getTextFromSimpleChildElement(linkElem, "linkLevel", NDM_NAMESPACE_URI, resolver);

        if (valStr != null)
        {
            link.setLinkLevel(Integer.parseInt(valStr));
        }

        // parentLinkID

        valStr = getTextFromSimpleChildElement(linkElem, "parentLinkID", NDM_NAMESPACE_URI, resolver);

        if (valStr != null)
        {
            int parentLinkID = Integer.parseInt(valStr);

            // The map is keyed by the Link object itself, so each link has at most one pending
            // parent, and setParentLinksInLinkObjects resolves all the pairs later.
            parentLinksMap.put(link, new Integer(parentLinkID)); // Handle later
        }

        // Geometry of LRS Network related data

        valStr = getTextFromSimpleChildElement(linkElem, "geomID", NDM_NAMESPACE_URI, resolver);

        if (valStr != null)
        {
            link.setGeomID(Integer.parseInt(valStr));
        }

        valStr = getTextFromSimpleChildElement(linkElem, "startMeasure", NDM_NAMESPACE_URI, resolver);
        String valStr2 = getTextFromSimpleChildElement(linkElem, "endMeasure", NDM_NAMESPACE_URI, resolver);

        // Measures are applied only as a pair. A startMeasure without an endMeasure, or the
        // reverse, is ignored.
        if (valStr != null && valStr2 != null)
        {
            link.setMeasure(Double.parseDouble(valStr),
                            Double.parseDouble(valStr2));
        }

        // geometry

        XMLElement geomElem =
            (XMLElement)linkElem.selectSingleNode("*[local-name(.)='geometry' and namespace-uri(.)='" + NDM_NAMESPACE_URI + "']",
                                                  resolver);
        JGeometry geom = null;

        try
        {
            geom = convertGeometryElementToJGeometryObject(geomElem, resolver);
        }
        catch (oracle.spatial.geometry.DataException ex)
        {
            throw new NetworkDataException(ex.toString());
        }

        if (geom != null)
        {
            // Link geometry must be a curve, which in the GML handled here means a LineString. A
            // Point is rejected after conversion.
            if (geom.getType() != JGeometry.GTYPE_CURVE)
            {
                throw new NetworkDataException("Geometry provided to link must be JGeometry.GTYPE_CURVE!");
            }

            link.setGeometry(geom);
        }
    }

    /**
     * Resolves each pending parent ID against the complete links map and sets it on the child
     * link. An unknown parent ID throws an error naming both the child and the parent ID. HashMap
     * iteration order is unspecified, so when several references are bad, which one is reported
     * can vary.
     */
    private static void setParentLinksInLinkObjects(Map parentLinksMap, Map linksMap)
        throws NetworkDataException
    {
        Iterator entryiter = parentLinksMap.entrySet().iterator();
        Link link;
        Integer parentIDInst;
        Map.Entry entry;

        while (entryiter.hasNext())
        {
            entry = (Map.Entry)entryiter.next();

            link = (Link)entry.getKey();

            parentIDInst = (Integer)entry.getValue();

            // The Integer key finds the parent because the links map is keyed by boxed IDs that
            // compare by value.
            Link parentLink = (Link)linksMap.get(parentIDInst);

            if (parentLink == null)
            {
                throw
                    new NetworkDataException("Link (id=" + link.getID() +
                                             ") references parent link " +
                                             "(id=" + parentIDInst.intValue() + ") but parent link " +
                                             "with that id does not exist!!!");
            }

            link.setParentLink(parentLink);
        }
    }

    /**
     * Turns one Path element into a simple or complex Path and adds it to the paths map. The start
     * node, the end node and every listed link must already exist. The links keep document order.
     * A link ID may repeat, because nothing here checks for duplicates. The path is put into the
     * map only after every check has passed.
     */
    private static void convertPathElementToPathObjectAndMergeIntoPathMap(XMLElement pathElem,
                                                                          NSResolver resolver,
                                                                          Map nodesMap,
                                                                          Map linksMap,
                                                                          Map pathsMap)
        throws NetworkDataException, XMLException
    {
        String valStr;

        // Path ID

        valStr = getTextFromSimpleChildElement(pathElem, "id", NDM_NAMESPACE_URI, resolver);
        // The path ID is required and becomes the key under which the finished path is stored.
        int pathID = Integer.parseInt(valStr);

        int startNodeID, endNodeID;

        // Path Name

        String name =
            getTextFromSimpleChildElement(pathElem, "name", NDM_NAMESPACE_URI, resolver);

        // Path Type

        String type =
            getTextFromSimpleChildElement(pathElem, "type", NDM_NAMESPACE_URI, resolver);

        // Path isSimple

        valStr = getTextFromSimpleChildElement(pathElem, "isSimple", NDM_NAMESPACE_URI, resolver);

        // A path counts as simple when isSimple is absent. That choice picks createSimplePath over
        // createComplexPath.
        boolean isSimple = true;

        if (valStr != null)
        {
            isSimple = valStr.equalsIgnoreCase("true") || valStr.equals("1");
        }

        // Start node ID

        valStr = getTextFromSimpleChildElement(pathElem, "startNodeID", NDM_NAMESPACE_URI, resolver);
        // The start and end nodes are looked up in the node map and must exist. Unlike parent
        // nodes, they are not created on demand.
        startNodeID = Integer.parseInt(valStr);

        Node startNode = (Node)nodesMap.get(new Integer(startNodeID));

        if (startNode == null)
        {
            throw
                new NetworkDataException("startNode for path (id=" +
                                         pathID + ") does not exist!");
        }

        // End node ID

        valStr = getTextFromSimpleChildElement(pathElem, "endNodeID", NDM_NAMESPACE_URI, resolver);
        endNodeID = Integer.parseInt(valStr);

        Node endNode = (Node)nodesMap.get(new Integer(endNodeID));

        if (endNode == null)
        {
            throw
                new NetworkDataException("endNode for path (id=" +
                                         pathID + ") does not exist!");
        }

        // No of Links

        valStr = getTextFromSimpleChildElement(pathElem, "noOfLinks", NDM_NAMESPACE_URI, resolver);
        // The declared link count sizes the array and must equal the number of linkID children.
        // For example, noOfLinks 3 with two linkID elements fails.
        int noOfLinks = Integer.parseInt(valStr);

        // Construct Links

        Link[] links = new Link[noOfLinks];

        NodeList linkIDElems =
            pathElem.selectNodes("*[local-name(.)='linkID' and namespace-uri(.)='" + NDM_NAMESPACE_URI + "']",
                                 resolver);

        if (linkIDElems.getLength() != noOfLinks)
        {
            throw new NetworkDataException("# of linkID elements in path (id=" +
                                           pathID + ") element does not match value contained " +
                                           "in <noOfLinks> element!");
        }

        int linkID = -1;

        int i, len = linkIDElems.getLength();
        Link link;

        for (i = 0; i < len; i++)
        {
            // Link IDs are read straight from each element's trimmed text rather than through the
            // helper, in document order. That order is kept in the array given to the factory.
            linkID = Integer.parseInt(((XMLElement)linkIDElems.item(i)).getText().trim());

            link = (Link)linksMap.get(new Integer(linkID));

            if (link == null)
            {
                throw new NetworkDataException("Path (id=" +
                                               pathID + ") XML element references a link " +
                                               "(id=" + linkID + ") which does not exist!!!");
            }

            links[i] = link;
        }

        // Create Path Object

        Path path;

        // The isSimple flag, which defaults to true, decides which factory method builds the path.
        // Both receive the same endpoints and link array.
        if (isSimple)
        {
            path = NetworkFactory.createSimplePath(pathID,
                                                   startNode,
                                                   endNode,
                                                   links);
        }
        else
        {
            path = NetworkFactory.createComplexPath(pathID,
                                             startNode,
                                             endNode,
                                             links);
        }

        // Setup Path Name and Type

        path.setName(name);
        // Name and type are set even when null. Any path cost element in the document is not read.
        path.setType(type);

        // geometry

        XMLElement geomElem =
            (XMLElement)pathElem.selectSingleNode("*[local-name(.)='geometry' and namespace-uri(.)='" + NDM_NAMESPACE_URI + "']",
                                                  resolver);
        JGeometry geom = null;

        try
        {
            geom = convertGeometryElementToJGeometryObject(geomElem, resolver);
        }
        catch (oracle.spatial.geometry.DataException ex)
        {
            throw new NetworkDataException(ex.toString());
        }

        if (geom != null)
        {
            // Path geometry, like link geometry, must be a curve. A Point is rejected after
            // conversion.
            if (geom.getType() != JGeometry.GTYPE_CURVE)
            {
                throw new NetworkDataException("Geometry provided to path must be JGeometry.GTYPE_CURVE!");
            }

            path.setGeometry(geom);
        }

        // Add to the paths map

        pathsMap.put(new Integer(pathID), path);
    }

    /**
     * Returns null when there is no geometry element, which callers treat as "no geometry".
     * Otherwise it takes the first Point or LineString child in the GML namespace and hands it to
     * GML.fromNodeToGeometry. Other GML geometry kinds are not searched for.
     */
    private static JGeometry convertGeometryElementToJGeometryObject(XMLElement geomElem, NSResolver resolver)
        throws XMLException, oracle.spatial.geometry.DataException
    {
        if (geomElem == null)
        {
            return null;
        }

        XMLElement gmlInstsElem =
            (XMLElement)geomElem.selectSingleNode("*[(local-name(.)='LineString' or local-name(.)='Point') and namespace-uri(.)='" + GML_NAMESPACE_URI + "']",
                                                  resolver);

        return GML.fromNodeToGeometry(gmlInstsElem);
    }

    private static DatabaseMetadata convertDatabaseMetadataElementToDatabaseMetadataObject(XMLElement dbMetadataElem,
                                                                                           NSResolver resolver)
        throws NetworkDataException, XMLException
    {
        // A missing databaseMetadata element gives null here rather than an object with all fields
        // null.
        if (dbMetadataElem == null)
        {
            return null;
        }

        // Each of the string fields below is null when its element is absent, and the factory
        // calls replace such nulls with defaults.
        DatabaseMetadata metadata = new DatabaseMetadata();

        metadata.user =
            getTextFromSimpleChildElement(dbMetadataElem, "user", NDM_NAMESPACE_URI, resolver);
        metadata.nodeTableName =
            getTextFromSimpleChildElement(dbMetadataElem, "nodeTableName", NDM_NAMESPACE_URI, resolver);
        metadata.linkTableName =
            getTextFromSimpleChildElement(dbMetadataElem, "linkTableName", NDM_NAMESPACE_URI, resolver);
        metadata.pathTableName =
            getTextFromSimpleChildElement(dbMetadataElem, "pathTableName", NDM_NAMESPACE_URI, resolver);
        metadata.pathLinkTableName =
            getTextFromSimpleChildElement(dbMetadataElem, "pathLinkTableName", NDM_NAMESPACE_URI, resolver);
        metadata.partitionTableName =
            getTextFromSimpleChildElement(dbMetadataElem, "partitionTableName", NDM_NAMESPACE_URI, resolver);
        metadata.lrsTableName =
            getTextFromSimpleChildElement(dbMetadataElem, "lrsTableName", NDM_NAMESPACE_URI, resolver);
        metadata.nodeCostColumnName =
            getTextFromSimpleChildElement(dbMetadataElem, "nodeCostColumnName", NDM_NAMESPACE_URI, resolver);
        metadata.linkCostColumnName =
            getTextFromSimpleChildElement(dbMetadataElem, "linkCostColumnName", NDM_NAMESPACE_URI, resolver);
        metadata.pathCostColumnName =
            getTextFromSimpleChildElement(dbMetadataElem, "pathCostColumnName", NDM_NAMESPACE_URI, resolver);
        metadata.nodeGeometryColumnName =
            getTextFromSimpleChildElement(dbMetadataElem, "nodeGeometryColumnName", NDM_NAMESPACE_URI, resolver);
        metadata.linkGeometryColumnName =
            getTextFromSimpleChildElement(dbMetadataElem, "linkGeometryColumnName", NDM_NAMESPACE_URI, resolver);
        metadata.pathGeometryColumnName =
            getTextFromSimpleChildElement(dbMetadataElem, "pathGeometryColumnName", NDM_NAMESPACE_URI, resolver);
        metadata.lrsGeometryColumnName =
            getTextFromSimpleChildElement(dbMetadataElem, "lrsGeometryColumnName", NDM_NAMESPACE_URI, resolver);

        XMLElement geomMetaElem;

        // Each of the four geometry metadata blocks is looked up as a direct child and converted
        // the same way. Each block is null when absent.
        geomMetaElem =
            (XMLElement)dbMetadataElem.selectSingleNode("*[local-name(.)='nodeGeometryMetadata' and namespace-uri(.)='" + NDM_NAMESPACE_URI + "']",
                                                        resolver);
        metadata.nodeGeometryMetadata =
            convertGeometryMetadataElementToGeometryMetadataObject(geomMetaElem, resolver);

        geomMetaElem =
            (XMLElement)dbMetadataElem.selectSingleNode("*[local-name(.)='linkGeometryMetadata' and namespace-uri(.)='" + NDM_NAMESPACE_URI + "']",
                                                        resolver);
        metadata.linkGeometryMetadata =
            convertGeometryMetadataElementToGeometryMetadataObject(geomMetaElem, resolver);

        geomMetaElem =
            (XMLElement)dbMetadataElem.selectSingleNode("*[local-name(.)='pathGeometryMetadata' and namespace-uri(.)='" + NDM_NAMESPACE_URI + "']",
                                                        resolver);
        metadata.pathGeometryMetadata =
            convertGeometryMetadataElementToGeometryMetadataObject(geomMetaElem, resolver);

        geomMetaElem =
            (XMLElement)dbMetadataElem.selectSingleNode("*[local-name(.)='lrsGeometryMetadata' and namespace-uri(.)='" + NDM_NAMESPACE_URI + "']",
                                                        resolver);
        metadata.lrsGeometryMetadata =
            convertGeometryMetadataElementToGeometryMetadataObject(geomMetaElem, resolver);

        return metadata;
    }

    private static GeometryMetadata convertGeometryMetadataElementToGeometryMetadataObject(XMLElement geomMetadataElem,
                                                                                           NSResolver resolver)
        throws NetworkDataException, XMLException
    {
        // A missing block gives null, so the caller can tell absence apart from a block with empty
        // values.
        if (geomMetadataElem == null)
        {
            return null;
        }

        String tableName, columnName;
        int srid, noOfDims;

        // The table and column names may be null. The factory fallbacks call
        // getTableName().toUpperCase() on them, so a block used for a table name needs a
        // tableName.
        tableName =
            getTextFromSimpleChildElement(geomMetadataElem, "tableName", NDM_NAMESPACE_URI, resolver);
        columnName =
            getTextFromSimpleChildElement(geomMetadataElem, "columnName", NDM_NAMESPACE_URI, resolver);

        String valStr;

        valStr = getTextFromSimpleChildElement(geomMetadataElem, "srid", NDM_NAMESPACE_URI, resolver);
        // The srid and noOfDims elements must be present and numeric. Integer.parseInt throws
        // NumberFormatException for null or non-numeric text.
        srid = Integer.parseInt(valStr);

        valStr = getTextFromSimpleChildElement(geomMetadataElem, "noOfDims", NDM_NAMESPACE_URI, resolver);
        noOfDims = Integer.parseInt(valStr);

        return new GeometryMetadata(tableName, columnName, srid, noOfDims);
    }

    /**
     * Returns the trimmed text of the first direct child with the given local name and namespace,
     * or null when there is no such child. For example, a child holding " 42 " yields "42". The
     * name is spliced into the XPath as is, and every caller here passes a fixed literal.
     */
    private static String getTextFromSimpleChildElement(XMLElement thisElem,
                                                        String aName, String nsURI,
                                                        NSResolver resolver)
        throws XMLException
    {
        XMLElement kid =
            (XMLElement)thisElem.selectSingleNode("*[local-name(.)='" + aName + "' and namespace-uri(.)='" + nsURI + "']",
                                                  resolver);

        if (kid == null)
        {
            return null;
        }
        else
        {
            String val = kid.getText();

            if (val != null)
            {
                val = val.trim();
            }

            return val;
        }
    }

    //
    // XMLWrite API
    //
    private static String indentString(int level)
    {
        // Each level adds four spaces by recursion, so level 2 gives eight spaces. The callers
        // here pass levels from 1 to 5.
        if (level == 0)
        {
            return "";
        }
        else
        {
            return "    " + indentString(level - 1);
        }
    }

    // Escapes markup characters in free text written as element content.
    private static String escapeXML(String str)
    {
        // A null value passes through as null. Callers check for null first, because string
        // concatenation would otherwise write "null". Escaping is done in one pass, so an existing
        // "&amp;" becomes "&amp;amp;".
        if (str == null)
        {
            return null;
        }

        // Only &, < and > are replaced, and quotes are left alone, since the output goes into
        // element content and never into attributes. For example, "A&B <x>" becomes "A&amp;B
        // &lt;x&gt;".
        StringBuffer buf = new StringBuffer(str.length());

        for (int i = 0; i < str.length(); i++)
        {
            char c = str.charAt(i);

            if (c == '&')
            {
                buf.append("&amp;");
            }
            else if (c == '<')
            {
                buf.append("&lt;");
            }
            else if (c == '>')
            {
                buf.append("&gt;");
            }
            else
            {
                buf.append(c);
            }
        }

        return buf.toString();
    }

    /**
     * Writes the whole network as XML in the element names the reader uses. The Writer is flushed
     * but not closed, so the caller owns it. The counts in the statistics section and the number
     * of Node, Link and Path elements come from separate getters. The reader requires them to
     * match exactly.
     */
    public static void writeNetworkToXML(Network network, Writer writer)
        throws IOException, NetworkDataException
    {
        // The root element binds the ndm and gml prefixes, and every element written below uses
        // those prefixes literally.
        writer.write("<?xml version=\"1.0\"?>\n");
        writer.write("<ndm:Network xmlns:ndm=\"" + NDM_NAMESPACE_URI + "\"\n");
        writer.write("             xmlns:gml=\"" + GML_NAMESPACE_URI + "\">\n");

        // The blank lines between sections are cosmetic. The reader selects only elements, so they
        // do not affect reading the output back.
        writeNetworkAttributesToXML(network, writer, 1);
        writer.write("\n");

        writeDatabaseMetadataToXML(network, writer, 1);
        writer.write("\n");

        writeNetworkStatisticsToXML(network, writer, 1);
        writer.write("\n");

        Iterator iter;

        // Nodes are written in the order of the network's iterator, and the same holds for links
        // and paths below.
        iter = network.getNodes();

        while (iter.hasNext())
        {
            writeNodeToXML((Node)iter.next(), writer, 1);
        }

        writer.write("\n");

        iter = network.getLinks();

        while (iter.hasNext())
        {
            writeLinkToXML((Link)iter.next(), writer, 1);
        }

        writer.write("\n");

        iter = network.getPaths();

        while (iter.hasNext())
        {
            writePathToXML((Path)iter.next(), writer, 1);
        }

        writer.write("</ndm:Network>\n");
        writer.flush();
    }

    private static void writeNetworkAttributesToXML(Network network, Writer writer,
                                                    int indentLevel)
        throws IOException
    {
        String indent = indentString(indentLevel);

        // The network id is written here, but convertNetworkElementToNetworkObject does not read
        // an id element, so it is not carried back on a re-read.
        writer.write(indent + "<ndm:id>" + network.getNetworkID() + "</ndm:id>\n");
        // The name is escaped, so characters such as & or < survive a round trip. On reading it is
        // uppercased again.
        writer.write(indent + "<ndm:name>" + escapeXML(network.getName()) + "</ndm:name>\n");

        String categoryStr, linkTypeStr;

        categoryStr = (network.isSpatial())
                           ? "SPATIAL_NETWORK"
                           : "LOGICAL_NETWORK";
        writer.write(indent + "<ndm:category>" + categoryStr + "</ndm:category>\n");

        linkTypeStr = (network.isDirected())
                           ? "DIRECTED"
                           : "UNDIRECTED";
        writer.write(indent + "<ndm:linkType>" + linkTypeStr + "</ndm:linkType>\n");

        if (network.isSpatial())
        {
            String geometryTypeStr;

            // The geometry type is SDO if the network reports SDO, else LRS, else
            // TOPO_GEOMETRY_TYPE. Reading a TOPO value back raises NetworkDataException.
            geometryTypeStr = (network.isSDOGeometry())
                                   ? "SDO_GEOMETRY_TYPE"
                                   : (network.isLRSGeometry())
                                            ? "LRS_GEOMETRY_TYPE"
                                            : "TOPO_GEOMETRY_TYPE";
            writer.write(indent + "<ndm:geometryType>" + geometryTypeStr + "</ndm:geometryType>\n");
        }

        writer.flush();
    }

    /**
     * Writes every table and column name that is not null, followed by the nested geometry
     * metadata blocks. Names are written without escaping. The null-metadata check comes after the
     * opening tag, so on failure the Writer already holds a partial element.
     */
    private static void writeDatabaseMetadataToXML(Network network, Writer writer,
                                                   int indentLevel)
        throws IOException, NetworkDataException
    {
        String indent = indentString(indentLevel);
        String indent2 = indentString(indentLevel + 1);

        writer.write(indent + "<ndm:databaseMetadata>\n");

        NetworkMetadata nmd = network.getMetadata();

        if (nmd == null)
        {
            throw new NetworkDataException("Network metadata is null!!!");
        }

        // The user element is written when present, but the reader stores it without passing it to
        // any factory call.
        if (nmd.getUser() != null)
        {
            writer.write(indent2 + "<ndm:user>" + nmd.getUser() + "</ndm:user>\n");
        }

        if (network.getNodeTableName() != null)
        {
            writer.write(indent2 + "<ndm:nodeTableName>" + network.getNodeTableName() + "</ndm:nodeTableName>\n");
        }

        if (network.getLinkTableName() != null)
        {
            writer.write(indent2 + "<ndm:linkTableName>" + network.getLinkTableName() + "</ndm:linkTableName>\n");
        }

        if (network.getPathTableName() != null)
        {
            writer.write(indent2 + "<ndm:pathTableName>" + network.getPathTableName() + "</ndm:pathTableName>\n");
        }

        if (network.getPathLinkTableName() != null)
        {
            writer.write(indent2 + "<ndm:pathLinkTableName>" + network.getPathLinkTableName() + "</ndm:pathLinkTableName>\n");
        }

        if (network.getPartitionTableName() != null)
        {
            writer.write(indent2 + "<ndm:partitionTableName>" + network.getPartitionTableName() + "</ndm:partitionTableName>\n");
        }

        if (network.getLRSTableName() != null)
        {
            writer.write(indent2 + "<ndm:lrsTableName>" + network.getLRSTableName() + "</ndm:lrsTableName>\n");
        }

        if (network.getNodeCostColumn() != null)
        {
            writer.write(indent2 + "<ndm:nodeCostColumnName>" + network.getNodeCostColumn() + "</ndm:nodeCostColumnName>\n");
        }

        if (network.getLinkCostColumn() != null)
        {
            writer.write(indent2 + "<ndm:linkCostColumnName>" + network.getLinkCostColumn() + "</ndm:linkCostColumnName>\n");
        }

        if (network.getNodeGeomColumn() != null)
        {
            writer.write(indent2 + "<ndm:nodeGeometryColumnName>" + network.getNodeGeomColumn() + "</ndm:nodeGeometryColumnName>\n");
        }

        if (network.getLinkGeomColumn() != null)
        {
            writer.write(indent2 + "<ndm:linkGeometryColumnName>" + network.getLinkGeomColumn() + "</ndm:linkGeometryColumnName>\n");
        }

        if (network.getPathGeomColumn() != null)
        {
            writer.write(indent2 + "<ndm:pathGeometryColumnName>" + network.getPathGeomColumn() + "</ndm:pathGeometryColumnName>\n");
        }

        if (network.getLRSGeomColumn() != null)
        {
            writer.write(indent2 + "<ndm:lrsGeometryColumnName>" + network.getLRSGeomColumn() + "</ndm:lrsGeometryColumnName>\n");
        }

        // The geometry metadata blocks are nested one level deeper than the metadata element, and
        // only the blocks that exist are written.
        if (nmd.getNodeGeomMetadata() != null)
        {
            writeGeometryMetadataToXML(nmd.getNodeGeomMetadata(), "nodeGeometryMetadata", writer, indentLevel + 1);
        }

        if (nmd.getLinkGeomMetadata() != null)
        {
            writeGeometryMetadataToXML(nmd.getLinkGeomMetadata(), "linkGeometryMetadata", writer, indentLevel + 1);
        }

        if (nmd.getPathGeomMetadata() != null)
        {
            writeGeometryMetadataToXML(nmd.getPathGeomMetadata(), "pathGeometryMetadata", writer, indentLevel + 1);
        }

        if (nmd.getLRSGeomMetadata() != null)
        {
            writeGeometryMetadataToXML(nmd.getLRSGeomMetadata(), "lrsGeometryMetadata", writer, indentLevel + 1);
        }

        writer.write(indent + "</ndm:databaseMetadata>\n");
        writer.flush();
    }

    private static void writeGeometryMetadataToXML(GeometryMetadata geomMetadata, String elemName,
                                                   Writer writer, int indentLevel)
        throws IOException
    {
        // A null table or column name is written as an empty element. The SRID and dimension count
        // are always written, because they are primitive values.
        String indent = indentString(indentLevel);
        String indent2 = indentString(indentLevel + 1);

        writer.write(indent + "<ndm:" + elemName + ">\n");

        writer.write(indent2 + "<ndm:tableName>" +
                                    ((geomMetadata.getTableName() == null)
                                        ? ""
                                        : geomMetadata.getTableName()) +
                                    "</ndm:tableName>\n");
        writer.write(indent2 + "<ndm:columnName>" +
                                    ((geomMetadata.getColumnName() == null)
                                        ? ""
                                        : geomMetadata.getColumnName()) +
                                    "</ndm:columnName>\n");
        writer.write(indent2 + "<ndm:srid>" + geomMetadata.getSrid() + "</ndm:srid>\n");
        writer.write(indent2 + "<ndm:noOfDims>" + geomMetadata.getNoOfDims() + "</ndm:noOfDims>\n");

        writer.write(indent + "</ndm:" + elemName + ">\n");
        writer.flush();
    }

    private static void writeNetworkStatisticsToXML(Network network, Writer writer,
                                                    int indentLevel)
        throws IOException
    {
        String indent = indentString(indentLevel);

        // These counts are what the reader checks the element counts against, so they must agree
        // with what the node, link and path iterators return.
        writer.write(indent + "<ndm:noOfNodes>" + network.getNoOfNodes() + "</ndm:noOfNodes>\n");
        writer.write(indent + "<ndm:noOfLinks>" + network.getNoOfLinks() + "</ndm:noOfLinks>\n");
        writer.write(indent + "<ndm:noOfPaths>" + network.getNoOfPaths() + "</ndm:noOfPaths>\n");
        // Partitions and hierarchy levels are always written, so reading the output back never
        // falls into the default of 1.
        writer.write(indent + "<ndm:noOfPartitions>" + network.getNoOfPartitions() + "</ndm:noOfPartitions>\n");
        writer.write(indent + "<ndm:noOfHierarchyLevels>" + network.getNoOfHierarchyLevels() + "</ndm:noOfHierarchyLevels>\n");

        writer.flush();
    }

    private static void writeNodeToXML(Node node, Writer writer, int indentLevel)
        throws IOException, NetworkDataException
    {
        // Cost, active state, hierarchy level, component number and partition ID are always
        // written, while name and type only when not null. The boolean prints as true or false,
        // which the reader's "true" check accepts.
        String indent = indentString(indentLevel);
        String indent2 = indentString(indentLevel + 1);

        writer.write(indent + "<ndm:Node>\n");
        writer.write(indent2 + "<ndm:id>" + node.getID() + "</ndm:id>\n");

        if (node.getName() != null)
        {
            writer.write(indent2 + "<ndm:name>" + escapeXML(node.getName()) + "</ndm:name>\n");
        }

        if (node.getType() != null)
        {
            writer.write(indent2 + "<ndm:type>" + escapeXML(node.getType()) + "</ndm:type>\n");
        }

        // String concatenation uses Double.toString, for example 2.5 becomes "2.5", and
        // Double.parseDouble reads that back on input.
        writer.write(indent2 + "<ndm:cost>" + node.getCost() + "</ndm:cost>\n");
        writer.write(indent2 + "<ndm:isActive>" + node.isActive() + "</ndm:isActive>\n");
        writer.write(indent2 + "<ndm:hierarchyLevel>" + node.getHierarchyLevel() + "</ndm:hierarchyLevel>\n");

        // The parent node ID is written only for hierarchical networks that have a parent. When it
        // is absent, the reader leaves the parent unset.
        if (node.getNetwork().isHierarchical())
        {
            Node parentNode = node.getParentNode();

            if (parentNode != null)
            {
                writer.write(indent2 + "<ndm:parentNodeID>" + parentNode.getID() + "</ndm:parentNodeID>\n");
            }
        }

        writer.write(indent2 + "<ndm:componentNumber>" + node.getComponentNo() + "</ndm:componentNumber>\n");
        writer.write(indent2 + "<ndm:partitionID>" + node.getPartitionID() + "</ndm:partitionID>\n");
        
        // The geometry ID and measure are written only for LRS networks, matching the optional
        // elements the reader checks for.
        if (node.getNetwork().isLRSGeometry())
        {
            writer.write(indent2 + "<ndm:geomID>" + node.getGeomID() + "</ndm:geomID>\n");
            writer.write(indent2 + "<ndm:measure>" + node.getMeasure() + "</ndm:measure>\n");
        }

        // A node without a JGeometry falls back to its MDPoint converted to a geometry, so point
        // data held only in that form still gets written.
        JGeometry geom = node.getGeometry();

        if (geom == null)
        {
            MDPoint mdPoint = node.getMDPoint();

            if (mdPoint != null)
            {
                geom = mdPoint.toGeometry();
            }
        }

        if (geom != null)
        {
            writeGeometryToXML(geom, writer, indentLevel + 1);
        }

        writer.write(indent + "</ndm:Node>\n");
        writer.flush();
    }

    private static void writeLinkToXML(Link link, Writer writer, int indentLevel)
        throws IOException, NetworkDataException
    {
        // The start and end nodes are written by ID, so the matching Node elements written earlier
        // let the reader resolve them.
        String indent = indentString(indentLevel);
        String indent2 = indentString(indentLevel + 1);

        writer.write(indent + "<ndm:Link>\n");

        writer.write(indent2 + "<ndm:id>" + link.getID() + "</ndm:id>\n");

        if (link.getName() != null)
        {
            writer.write(indent2 + "<ndm:name>" + escapeXML(link.getName()) + "</ndm:name>\n");
        }

        if (link.getType() != null)
        {
            writer.write(indent2 + "<ndm:type>" + escapeXML(link.getType()) + "</ndm:type>\n");
        }

        // Cost is always written, so reading it back replaces the factory default of 1.0.
        writer.write(indent2 + "<ndm:cost>" + link.getCost() + "</ndm:cost>\n");
        writer.write(indent2 + "<ndm:isActive>" + link.isActive() + "</ndm:isActive>\n");
        writer.write(indent2 + "<ndm:startNodeID>" + link.getStartNode().getID() + "</ndm:startNodeID>\n");
        writer.write(indent2 + "<ndm:endNodeID>" + link.getEndNode().getID() + "</ndm:endNodeID>\n");
        writer.write(indent2 + "<ndm:linkLevel>" + link.getLinkLevel() + "</ndm:linkLevel>\n");

        // The parent link is written by ID only for hierarchical networks. The reader defers its
        // resolution until every link is known.
        if (link.getNetwork().isHierarchical())
        {
            Link parentLink = link.getParentLink();

            if (parentLink != null)
            {
                writer.write(indent2 + "<ndm:parentLinkID>" + parentLink.getID() + "</ndm:parentLinkID>\n");
            }
        }

        // Both measures are always written together for LRS networks, which the reader needs
        // because it ignores a lone measure.
        if (link.getNetwork().isLRSGeometry())
        {
            writer.write(indent2 + "<ndm:geomID>" + link.getGeomID() + "</ndm:geomID>\n");
            writer.write(indent2 + "<ndm:startMeasure>" + link.getStartMeasure() + "</ndm:startMeasure>\n");
            writer.write(indent2 + "<ndm:endMeasure>" + link.getEndMeasure() + "</ndm:endMeasure>\n");
        }

        JGeometry geom = link.getGeometry();

        if (geom != null)
        {
            writeGeometryToXML(geom, writer, indentLevel + 1);
        }

        writer.write(indent + "</ndm:Link>\n");
        writer.flush();
    }

    private static void writePathToXML(Path path, Writer writer, int indentLevel)
        throws IOException, NetworkDataException
    {
        // The cost is written, though the path reader does not read it back. The declared link
        // count is written from getNoOfLinks. It must equal the number of linkID lines from the
        // iterator, or the reader rejects the path.
        String indent = indentString(indentLevel);
        String indent2 = indentString(indentLevel + 1);

        writer.write(indent + "<ndm:Path>\n");

        writer.write(indent2 + "<ndm:id>" + path.getID() + "</ndm:id>\n");

        if (path.getName() != null)
        {
            writer.write(indent2 + "<ndm:name>" + escapeXML(path.getName()) + "</ndm:name>\n");
        }

        if (path.getType() != null)
        {
            writer.write(indent2 + "<ndm:type>" + escapeXML(path.getType()) + "</ndm:type>\n");
        }

        writer.write(indent2 + "<ndm:cost>" + path.getCost() + "</ndm:cost>\n");
        writer.write(indent2 + "<ndm:isSimple>" + path.isSimple() + "</ndm:isSimple>\n");
        writer.write(indent2 + "<ndm:startNodeID>" + path.getStartNode().getID() + "</ndm:startNodeID>\n");
        writer.write(indent2 + "<ndm:endNodeID>" + path.getEndNode().getID() + "</ndm:endNodeID>\n");
        writer.write(indent2 + "<ndm:noOfLinks>" + path.getNoOfLinks() + "</ndm:noOfLinks>\n");

        Link link;

        // Link IDs are written in iterator order, and the reader rebuilds the link array in that
        // same order.
        Iterator i = path.getLinks();

        while (i.hasNext())
        {
            link = (Link)i.next();

            writer.write(indent2 + "<ndm:linkID>" + link.getID() + "</ndm:linkID>\n");
        }

        JGeometry geom = path.getGeometry();

        if (geom != null)
        {
            writeGeometryToXML(geom, writer, indentLevel + 1);
        }

        writer.write(indent + "</ndm:Path>\n");
        writer.flush();
    }

    private static void writeGeometryToXML(JGeometry geom, Writer writer, int indentLevel)
        throws IOException, NetworkDataException
    {
        // Writes a Point or LineString as a GML coordinates string. Tuples are separated by spaces
        // and the ordinates inside a tuple by commas. For example, 2D ordinates [1, 2, 3, 4]
        // become "1.0,2.0 3.0,4.0". Any other geometry type throws before anything is written.
        String indent = indentString(indentLevel);
        String indent2 = indentString(indentLevel + 1);
        String indent3 = indentString(indentLevel + 2);
        String indent4 = indentString(indentLevel + 3);

        String geometryType = null;

        if (geom.getType() == JGeometry.GTYPE_POINT)
        {
            geometryType = "Point";
        }
        else if (geom.getType() == JGeometry.GTYPE_CURVE)
        {
            geometryType = "LineString";
        }
        else
        {
            throw new NetworkDataException("Attempt to serialize a geometry type that is not supported!!");
        }

        StringBuffer buf = new StringBuffer();

        double[] ords = geom.getOrdinatesArray();
        int dims = geom.getDimensions();

        // A point stored without an ordinates array takes its coordinates from getPoint instead.
        if (ords == null && geom.getType() == JGeometry.GTYPE_POINT)
        {
            ords = geom.getPoint();
        }

        // Integer division gives the tuple count, so any leftover ordinates that do not fill a
        // whole tuple are not written.
        int numCoords = ords.length / dims;

        int offset = 0;

        for (int i = 0; i < numCoords; i++)
        {
            offset = i * dims;

            for (int j = 0; j < dims; j++)
            {
                buf.append(String.valueOf(ords[offset + j]));
                buf.append(',');
            }

            // The comma after the last ordinate of each tuple is dropped and a space is added. The
            // final deleteCharAt after the loop then removes the trailing space.
            buf.deleteCharAt(buf.length() - 1);
            buf.append(' ');
        }

        buf.deleteCharAt(buf.length() - 1);

        writer.write(indent + "<ndm:geometry>\n");
        // An srsName of "SDO:" followed by the SRID is added only when the SRID is not zero. For
        // example, SRID 5 gives srsName="SDO:5", and SRID 0 gives no attribute.
        writer.write(indent2 + "<gml:" + geometryType + (geom.getSRID() != 0 ? " srsName=\"SDO:" + geom.getSRID() + "\"" : "") + ">\n");
        writer.write(indent3 + "<gml:coordinates>\n");
        writer.write(indent4 + buf.toString() + "\n");
        writer.write(indent3 + "</gml:coordinates>\n");
        writer.write(indent2 + "</gml:" + geometryType + ">\n");
        writer.write(indent + "</ndm:geometry>\n");
        writer.flush();
    }

    //
    // main() to test read and write methods.
    //
    public static void main(String[] args)
        throws Exception
    {
        String urlStr = "jdbc:oracle:thin:@db-host.example:1521:nedc";
        String usrName = "mdnetwork", password = "<password>";

        // Exactly two arguments are expected, a mode and a file name. Anything else prints the
        // usage and exits with status 1.
        if (args.length != 2)
        {
            System.err.println("Usage: java XMLAdapter -read <networkfilename>\n        OR        \n" +
                               "       java XMLAdapter -write <networkfilename>");

            System.exit(1);
        }

        if (args[0].equals("-read"))
        {
            // In read mode the file is parsed and the reader is closed in finally, even when
            // parsing throws.
            FileReader fileReader = new FileReader(args[1]);
            Network network;
            try
            {
                network = readNetworkFromXML(fileReader);
            }
            finally
            {
                fileReader.close();
            }
            
            System.out.println("Successfully read in network '" + network.getName() + "'.");
        }
        else if (args[0].equals("-write"))
        {
            Connection conn = null;

            // Write mode loads the JDBC driver class by name, then reads a network with a fixed
            // name through the connection before writing it out.
            Class.forName("oracle.jdbc.driver.OracleDriver");
            conn = DriverManager.getConnection(urlStr, usrName, password);
            try
            {

            Network network =
                NetworkManager.readNetwork(conn, "BI_TEST");

            FileWriter fileWriter = new FileWriter(args[1]);
            // The file writer is closed before the connection. Both closes sit in finally blocks,
            // so each runs even when the read or the write throws.
            try
            {
                writeNetworkToXML(network, fileWriter);
            }
            finally
            {
                fileWriter.close();
            }
            }
            finally
            {
                conn.close();
            }
        }
        else
        {
            // Any first argument other than the two modes ends with an exception rather than the
            // usage message.
            throw new IllegalArgumentException("Allowable modes are '-read' or '-write' !");
        }
    }
}
