package oracle.spatial.network;

class NetworkAdapterSDO implements NetworkAdapter
{
  private String getSQLNodeFilterString(NetworkMetadata nmd, String nodeFilter,
                                        String linkFilter, boolean forUpdate, boolean directOnly)
  {
    String nodeTable = nmd.getNodeGeomMetadata().getTableName();
    String linkTable = nmd.getLinkGeomMetadata().getTableName();
    StringBuffer sb = null;
    if(nodeTable == null || linkTable == null)
      return null;
    if(nodeFilter != null)
    {
      nodeFilter = nodeFilter.trim();
      if(nodeFilter.length() == 0)
        nodeFilter = null;
    }
    if(linkFilter != null)
    {
      linkFilter = linkFilter.trim();
      if(linkFilter.length() == 0)
        linkFilter = null;
    }
    String nodeQuery = null;
    if(linkFilter == null)
    {
      if(nodeFilter == null)
      {
        // false & false
        sb = new StringBuffer();
        sb.append(" SELECT * FROM ");
        sb.append(nodeTable);
        nodeQuery = sb.toString();
      }
      else
      {
        if (directOnly)
        {
          // true & false
          sb = new StringBuffer();
          sb.append(" SELECT n.* FROM ");
          sb.append(nodeTable);
          sb.append(" n ");
          sb.append(" WHERE ");
          sb.append(nodeFilter);
          nodeQuery = sb.toString();
        }
        else
        {
          // links touching a node that passes the node filter
          sb = new StringBuffer();
          sb.append(" SELECT distinct l.link_id FROM ");
          sb.append(linkTable);
          sb.append(" l, ");
          sb.append(nodeTable);
          sb.append(" n ");
          sb.append(" WHERE ( l.start_node_id = n.node_id ");
          sb.append(" AND ");
          sb.append(nodeFilter);
          sb.append(") ");
          sb.append(" OR ");
          sb.append("(l.end_node_id = n.node_id ");
          sb.append(" AND ");
          sb.append(nodeFilter);
          sb.append(" )");
          String sql = sb.toString();

          // then get nodes for filtered linkid
          sb = new StringBuffer();
          sb.append(" ( SELECT l.start_node_id FROM ");
          sb.append(linkTable);
          sb.append(" l, ");
          sb.append("( ");
          sb.append(sql);
          sb.append(" ) u ");
          sb.append(" WHERE l.link_id = u.link_id ");
          sb.append(" UNION ");
          sb.append("  SELECT l.end_node_id FROM ");
          sb.append(linkTable);
          sb.append(" l, (");
          sb.append(sql);
          sb.append(" ) v ");
          sb.append(" WHERE l.link_id = v.link_id) ");
          String nodeidList = sb.toString();

          // get nodes where node_id in (nodes for filtered linkid)
          sb = new StringBuffer();
          sb.append(" SELECT n.* FROM ");
          sb.append(nodeTable);
          sb.append(" n ");
          sb.append(" WHERE n.node_id in ");
          sb.append(nodeidList);
          sb.append("");
          nodeQuery = sb.toString();
        }
      }
    }
    else   // link filter is not null
    {
      if(directOnly)
      {
        String sPre;
        String sMid, sPost;

        sPre = " SELECT n.* FROM " +nodeTable+ " n ";

        // nodes from filtered links
        sMid = " ( SELECT l.start_node_id  FROM " +linkTable+ " l " +
               " WHERE " +linkFilter+ " UNION " +
               " SELECT l.end_node_id  FROM " +linkTable+ " l " +
               " WHERE " +linkFilter+ ")  ";
        sPost = "  WHERE n.node_id in " +sMid;
        nodeQuery = sPre + sPost;

        // and filter for nd
        if (nodeFilter != null)
        { nodeQuery = nodeQuery + " AND " +nodeFilter; }
      }
      else
      {
        // sub-query to get connected links for filtered nd
        String sqlNodes = null;
        if (nodeFilter != null)
        {
          sqlNodes = " SELECT distinct l.link_id FROM " +linkTable+ " l, " +nodeTable+ " n "
                        + " WHERE ( l.start_node_id = n.node_id "
                        + " AND " +nodeFilter+ ") "
                        + " OR " + "(l.end_node_id = n.node_id "
                        + " AND " +nodeFilter+ " )"
                        + " AND " + linkFilter;
        }
        else
        {
          sqlNodes = " SELECT distinct l.link_id FROM " +linkTable+ " l "
                      + " WHERE " +linkFilter;
        }

        // get the connected filtered nodes
        sb = new StringBuffer();
        sb.append(" (SELECT l.start_node_id  FROM ");
        sb.append(linkTable);
        sb.append(" l, ");
        sb.append("( ");
        sb.append(sqlNodes);
        sb.append(" ) u ");
        sb.append(" WHERE l.link_id = u.link_id ");
        sb.append(" UNION ");
        sb.append(" SELECT l.end_node_id   FROM ");
        sb.append(linkTable);
        sb.append(" l, (");
        sb.append(sqlNodes);
        sb.append(" ) v ");
        sb.append(" WHERE l.link_id = v.link_id) ");
        String nodeidList = sb.toString();

        // get the nodes
        sb = new StringBuffer();
        sb.append(" SELECT n.* FROM ");
        sb.append(nodeTable);
        sb.append(" n ");
        sb.append(" WHERE n.node_id in  ");
        sb.append(nodeidList);
        sb.append("  ");
        nodeQuery = sb.toString();
      }
    }
    
    if(forUpdate)
    {
      sb = new StringBuffer();
      sb.append(nodeQuery);
      sb.append(" FOR UPDATE NOWAIT ");
      nodeQuery = sb.toString();
    }
    return nodeQuery;
  }

  private String getSQLNodeFilterString(NetworkMetadata nmd, String nodeFilter, String linkFilter, boolean forUpdate)
  {
    boolean directOnly = true; // query the filtered nodes directly
    return getSQLNodeFilterString(nmd, nodeFilter, linkFilter, forUpdate, directOnly);
  }

  private String getSQLNodeGeomFilterString(NetworkMetadata nmd, String nodeFilter,
                                            String linkFilter, boolean directOnly)
  {
    String nodeTable = nmd.getNodeGeomMetadata().getTableName();
    String linkTable = nmd.getLinkGeomMetadata().getTableName();
    String nwName    = nmd.getName();
    StringBuffer sb = null;
    if(nodeTable == null || linkTable == null)
      return null;
    if(nodeFilter != null)
    {
      nodeFilter = nodeFilter.trim();
      if(nodeFilter.length() == 0)
        nodeFilter = null;
    }
    if(linkFilter != null)
    {
      linkFilter = linkFilter.trim();
      if(linkFilter.length() == 0)
        linkFilter = null;
    }
    String nodeQuery = null;
    if(linkFilter == null)
    {
      if(nodeFilter == null)
      {
        sb = new StringBuffer();
        sb.append(" SELECT NODE_ID, sdo_net.get_node_geometry('");
        sb.append(nwName);
        sb.append("',node_id) FROM ");
        sb.append(nodeTable);
        nodeQuery = sb.toString();
      }
      else
      {
        if (directOnly)
        {
          // true & false
          sb = new StringBuffer();
          sb.append(" SELECT n.NODE_ID, sdo_net.get_node_geometry('");
          sb.append(nwName);
          sb.append("',n.node_id) FROM ");
          sb.append(nodeTable);
          sb.append(" n ");
          sb.append(" WHERE ");
          sb.append(nodeFilter);
          nodeQuery = sb.toString();
        }
        else
        {
          sb= new StringBuffer();
          sb.append(" SELECT distinct l.link_id FROM ");
          sb.append(linkTable);
          sb.append(" l, ");
          sb.append(nodeTable);
          sb.append(" n ");
          sb.append(" WHERE ( l.start_node_id = n.node_id ");
          sb.append(" AND ");
          sb.append(nodeFilter);
          sb.append(") ");
          sb.append(" OR ");
          sb.append("(l.end_node_id = n.node_id ");
          sb.append(" AND ");
          sb.append(nodeFilter);
          sb.append(" )");
          String linkSql = sb.toString();

          sb = new StringBuffer();
          sb.append(" SELECT l.start_node_id node_id FROM ");
          sb.append(linkTable);
          sb.append(" l, ");
          sb.append("( ");
          sb.append(linkSql);
          sb.append(" ) u ");
          sb.append(" WHERE l.link_id = u.link_id ");
          sb.append(" UNION ");
          sb.append(" SELECT l.end_node_id  node_id FROM ");
          sb.append(linkTable);
          sb.append(" l, (");
          sb.append(linkSql);
          sb.append(" ) v ");
          sb.append(" WHERE l.link_id = v.link_id ");
          String nodeidList = sb.toString();

          sb = new StringBuffer();
          sb.append(" SELECT n.node_id, sdo_net.get_node_geometry('");
          sb.append(nwName);
          sb.append("',n.node_id) FROM ");
          sb.append(nodeTable);
          sb.append(" n, ");
          sb.append("( ");
          sb.append(nodeidList);
          sb.append(") b ");
          sb.append(" WHERE n.node_id = b.node_id");
          nodeQuery = sb.toString();
        }
      }
    }
    else   // link filter is not null
    {
      if (directOnly)
      {
        StringBuffer sPre, sMid, sPost;

        sPre = new StringBuffer();
        sPre.append(" SELECT n.NODE_ID, sdo_net.get_node_geometry('");
        sPre.append(nwName);
        sPre.append("',n.node_id) FROM ");
        sPre.append(nodeTable); sPre.append(" n, ");

        // nodes from filtered links
        sMid = new StringBuffer();
        sMid.append(" (( SELECT l.start_node_id node_id FROM ");
        sMid.append(linkTable); sMid.append(" l ");
        sMid.append(" WHERE "); sMid.append(linkFilter);
        sMid.append(") UNION ");
        sMid.append(" (SELECT l.end_node_id node_id FROM ");
        sMid.append(linkTable);
        sMid.append(" l ");
        sMid.append(" WHERE "); sMid.append(linkFilter);
        sMid.append(")) b ");

        sPost = new StringBuffer();
        sPost.append( "  WHERE n.node_id = b.node_id " );
        nodeQuery = sPre.toString() + sMid + sPost;

        // filter for nd
        if (nodeFilter != null)
        { nodeQuery = nodeQuery + " AND " + nodeFilter; }
      }
      else
      {
        // links connected to the filtered nodes, or the filtered links
        String sqlNodes = null;
        if (nodeFilter != null)
        {
          sqlNodes = " SELECT distinct l.link_id FROM " +linkTable+ " l, " +nodeTable+ " n "
                        + " WHERE ( l.start_node_id = n.node_id "
                        + " AND " +nodeFilter+ ") "
                        + " OR " + "(l.end_node_id = n.node_id "
                        + " AND " +nodeFilter+ " )"
                        + " AND " + linkFilter;
        }
        else
        {
          sqlNodes = " SELECT distinct l.link_id FROM " +linkTable+ " l "
                      + " WHERE " +linkFilter;
        }

        // get the connected filtered nodes
        String qry =
          " SELECT l.start_node_id node_id FROM "
          +linkTable+ " l, ( "
          +sqlNodes+ " ) u "
          +" WHERE l.link_id = u.link_id "
          + " UNION "
          +" SELECT l.end_node_id  node_id FROM "
          +linkTable+ " l, ("
          +sqlNodes+ " ) v "
          +" WHERE l.link_id = v.link_id ";
        nodeQuery =
          " SELECT n.NODE_ID, sdo_net.get_node_geometry('" +nwName+ "',n.node_id)"
          +" FROM " +nodeTable+ " n, "
          +"( " +qry+ ") b "
          +" WHERE n.node_id = b.node_id";
      }
    }
    return nodeQuery;
  }

  private String getSQLNodeGeomFilterString(NetworkMetadata nmd, String nodeFilter, String linkFilter)
  {
    boolean directOnly = true;
    return getSQLNodeGeomFilterString(nmd, nodeFilter, linkFilter, directOnly);
  }

  /*
   *  Builds the query for node ids and their cost column values.
   */
  private String getSQLNodeCostFilterString(NetworkMetadata nmd, String nodeFilter,
                                            String linkFilter, boolean directOnly)
  {
    String nodeTable = nmd.getNodeGeomMetadata().getTableName();
    String linkTable = nmd.getLinkGeomMetadata().getTableName();
    String costColumn = nmd.getNodeCostColumn();
    StringBuffer sb = null;

    if(nodeTable == null || linkTable == null)
      return null;
    
    if(nodeFilter != null)
    {
      nodeFilter = nodeFilter.trim();
      if(nodeFilter.length() == 0)
        nodeFilter = null;
    }
    if(linkFilter != null)
    {
      linkFilter = linkFilter.trim();
      if(linkFilter.length() == 0)
        linkFilter = null;
    }
    String nodeQuery = null;
    if(linkFilter == null)
    {
      if(nodeFilter == null)
      {
        sb = new StringBuffer();
        sb.append(" SELECT node_id, ");
        sb.append(costColumn);
        sb.append("  FROM ");
        sb.append(nodeTable);
        nodeQuery = sb.toString();
      }
      else
      {
        if (directOnly)
        {
          // true & false
          sb = new StringBuffer();
          sb.append(" SELECT n.node_id, n.");
          sb.append(costColumn).append(" FROM ");
          sb.append(nodeTable);
          sb.append(" n ");
          sb.append(" WHERE ");
          sb.append(nodeFilter);
          nodeQuery = sb.toString();
        }
        else
        {
          sb= new StringBuffer();
          sb.append(" SELECT distinct l.link_id FROM ");
          sb.append(linkTable);
          sb.append(" l, ");
          sb.append(nodeTable);
          sb.append(" n ");
          sb.append(" WHERE ( l.start_node_id = n.node_id ");
          sb.append(" AND ");
          sb.append(nodeFilter);
          sb.append(") ");
          sb.append(" OR ");
          sb.append("(l.end_node_id = n.node_id ");
          sb.append(" AND ");
          sb.append(nodeFilter);
          sb.append(" )");
          String linkSql = sb.toString();

          sb = new StringBuffer();
          sb.append(" SELECT l.start_node_id node_id FROM ");
          sb.append(linkTable);
          sb.append(" l, ");
          sb.append("( ");
          sb.append(linkSql);
          sb.append(" ) u ");
          sb.append(" WHERE l.link_id = u.link_id ");
          sb.append(" UNION ");
          sb.append(" SELECT l.end_node_id  node_id FROM ");
          sb.append(linkTable);
          sb.append(" l, (");
          sb.append(linkSql);
          sb.append(" ) v ");
          sb.append(" WHERE l.link_id = v.link_id ");
          String nodeidList = sb.toString();

          sb = new StringBuffer();
          sb.append(" SELECT n.node_id,  n.");
          sb.append(costColumn);
          sb.append(" FROM ");
          sb.append(nodeTable);
          sb.append(" n, ");
          sb.append("( ");
          sb.append(nodeidList);
          sb.append(") b ");
          sb.append(" WHERE n.node_id = b.node_id");
          nodeQuery = sb.toString();
        }
      }
    }
    else   // link filter is not null
    {
      if (directOnly)
      {
        StringBuffer sPre, sMid, sPost;

        sPre = new StringBuffer();
        sPre.append(" SELECT n.node_id, n.");
        sPre.append(costColumn); sPre.append(" FROM ");
        sPre.append(nodeTable); sPre.append(" n, ");

        // nodes from filtered links
        sMid = new StringBuffer();
        sMid.append(" (( SELECT l.start_node_id node_id FROM ");
        sMid.append(linkTable); sMid.append(" l ");
        sMid.append(" WHERE "); sMid.append(linkFilter);
        sMid.append(") UNION ");
        sMid.append(" (SELECT l.end_node_id node_id FROM ");
        sMid.append(linkTable);
        sMid.append(" l ");
        sMid.append(" WHERE "); sMid.append(linkFilter);
        sMid.append(")) b ");

        sPost = new StringBuffer();
        sPost.append( "  WHERE n.node_id = b.node_id " );
        nodeQuery = sPre.toString() + sMid + sPost;

        // filter for nd
        if (nodeFilter != null)
        { nodeQuery = nodeQuery + " AND " + nodeFilter; }
      }
      else
      {
        // links connected to the filtered nodes, or the filtered links
        String sqlNodes = null;
        if (nodeFilter != null)
        {
          sqlNodes = " SELECT distinct l.link_id FROM " +linkTable+ " l, " +nodeTable+ " n "
                        + " WHERE ( l.start_node_id = n.node_id "
                        + " AND " +nodeFilter+ ") "
                        + " OR " + "(l.end_node_id = n.node_id "
                        + " AND " +nodeFilter+ " )"
                        + " AND " + linkFilter;
        }
        else
        {
          sqlNodes = " SELECT distinct l.link_id FROM " +linkTable+ " l "
                      + " WHERE " +linkFilter;
        }

        // get the connected filtered nodes
        String qry =
          " SELECT l.start_node_id node_id FROM "
          +linkTable+ " l, ( "
          +sqlNodes+ " ) u "
          +" WHERE l.link_id = u.link_id "
          + " UNION "
          +" SELECT l.end_node_id  node_id FROM "
          +linkTable+ " l, ("
          +sqlNodes+ " ) v "
          +" WHERE l.link_id = v.link_id ";
        nodeQuery =
          " SELECT n.node_id, n."+costColumn
          +" FROM " +nodeTable+ " n, "
          +"( " +qry+ ") b "
          +" WHERE n.node_id = b.node_id";
      }
    }
    return nodeQuery;
  }

  private String getSQLNodeCostFilterString(NetworkMetadata nmd, String nodeFilter, String linkFilter)
  {
    boolean directOnly = true;
    return getSQLNodeCostFilterString(nmd, nodeFilter, linkFilter, directOnly);
  }

  private String getSQLLinkFilterString(NetworkMetadata nmd, String nodeFilter,
                                        String linkFilter, boolean forUpdate, boolean directOnly)
  {
    String nodeTable = nmd.getNodeGeomMetadata().getTableName();
    String linkTable = nmd.getLinkGeomMetadata().getTableName();
    StringBuffer sb = null;
    if(nodeTable == null || linkTable == null)
      return null;
    
    if(nodeFilter != null)
    {
      nodeFilter = nodeFilter.trim();
      if(nodeFilter.length() == 0)
        nodeFilter = null;
    }
    if(linkFilter != null)
    {
      linkFilter = linkFilter.trim();
      if(linkFilter.length() == 0)
        linkFilter = null;
    }
    String nodeQuery = null;
    if(nodeFilter == null)
    {
      // no node filter
      if(linkFilter == null)
      {
        // false & false
        sb = new StringBuffer();
        sb.append(" SELECT * FROM ");
        sb.append(linkTable);
        nodeQuery = sb.toString();
      }
      else
      {
        // false & true
        sb = new StringBuffer();
        sb.append(" SELECT l.* FROM ");
        sb.append(linkTable);
        sb.append(" l ");
        sb.append(" WHERE ");
        sb.append(linkFilter);
        nodeQuery = sb.toString();
      }
    }
    else
    {
      if(directOnly)
      {
        StringBuffer sPre, sMid, sPost;
        sPre = new StringBuffer();
        sPre.append(" SELECT l.* FROM ");
        sPre.append(linkTable);
        sPre.append(" l, ");

        // links whose start and end nodes pass the node filter
        sMid = new StringBuffer();
        sMid.append(" ( SELECT a.link_id, n.node_id FROM ");
        sMid.append(linkTable);
        sMid.append(" a, ");
        sMid.append(nodeTable);
        sMid.append(" n  WHERE ");
        sMid.append(" a.start_node_id = n.node_id AND ");
        sMid.append(nodeFilter);  sMid.append(") u");

        sMid.append(", ( SELECT b.link_id, n.node_id FROM ");
        sMid.append(linkTable);
        sMid.append(" b, ");
        sMid.append(nodeTable);
        sMid.append(" n  WHERE ");
        sMid.append(" b.end_node_id = n.node_id AND ");
        sMid.append(nodeFilter);  sMid.append(") v");

        if (linkFilter == null)
        { sPost = new StringBuffer();
          sPost.append(" WHERE l.link_id = u.link_id and l.link_id = v.link_id");
        }
        else
        {
          sPost = new StringBuffer();
          sPost.append(" WHERE ");
          sPost.append(linkFilter);
          sPost.append(" AND ");
          sPost.append(" l.link_id = u.link_id and l.link_id = v.link_id");
        }
        nodeQuery = sPre.toString() + sMid + sPost;
      }
      else
      {
        sb= new StringBuffer();
        sb.append(" SELECT distinct l.link_id FROM ");
        sb.append(linkTable);
        sb.append(" l, ");
        sb.append(nodeTable);
        sb.append(" n ");
        sb.append(" WHERE ( l.start_node_id = n.node_id ");
        sb.append(" AND ");
        sb.append(nodeFilter);
        sb.append(") ");
        sb.append(" OR ");
        sb.append("(l.end_node_id = n.node_id ");
        sb.append(" AND ");
        sb.append(nodeFilter);
        sb.append(" )");
        String sql = sb.toString();

        sb = new StringBuffer();
        sb.append(" SELECT l.* FROM ");
        sb.append(linkTable);
        sb.append(" l WHERE l.link_id in ");
        sb.append(" (");
        sb.append(sql);
        sb.append(" ) ");
        nodeQuery = sb.toString();
        // filter l
        if(linkFilter != null)
        {
          sb = new StringBuffer();
          sb.append(nodeQuery);
          sb.append(" AND ");
          sb.append(linkFilter);
          nodeQuery = sb.toString();
        }
      }
    }

    if(forUpdate)
    {
      sb = new StringBuffer();
      sb.append(nodeQuery);
      sb.append(" FOR UPDATE NOWAIT ");
      nodeQuery = sb.toString();
    }
    return nodeQuery;
  }

  private String getSQLLinkFilterString(NetworkMetadata nmd, String nodeFilter, String linkFilter, boolean forUpdate)
  {
    boolean directOnly = true;
    return getSQLLinkFilterString(nmd, nodeFilter, linkFilter, forUpdate, directOnly);
  }

  private String getSQLLinkGeomFilterString(NetworkMetadata nmd, String nodeFilter,
                                            String linkFilter, boolean directOnly)
  {
    String nodeTable = nmd.getNodeGeomMetadata().getTableName();
    String linkTable = nmd.getLinkGeomMetadata().getTableName();
    String nwName    = nmd.getName();
    StringBuffer sb = null;
    if(nodeTable == null || linkTable == null)
      return null;
    
    if(nodeFilter != null)
    {
      nodeFilter = nodeFilter.trim();
      if(nodeFilter.length() == 0)
        nodeFilter = null;
    }
    if(linkFilter != null)
    {
      linkFilter = linkFilter.trim();
      if(linkFilter.length() == 0)
        linkFilter = null;
    }
    String nodeQuery = null;
    if(nodeFilter == null)
    {
      // no node filter
      if(linkFilter == null)
      {
        // false & false
        sb= new StringBuffer();
        sb.append(" SELECT LINK_ID, sdo_net.get_link_geometry('");
        sb.append(nwName);
        sb.append("',link_id) FROM ");
        sb.append(linkTable);
        nodeQuery = sb.toString();
      }
      else
      {
        // false & true
        sb= new StringBuffer();
        sb.append(" SELECT l.LINK_ID, sdo_net.get_link_geometry('");
        sb.append(nwName);
        sb.append("',l.link_id) FROM ");
        sb.append(linkTable);
        sb.append(" l ");
        sb.append(" WHERE ");
        sb.append(linkFilter);
        nodeQuery = sb.toString();
      }
    }
    else
    {
      if(directOnly)
      {
        StringBuffer sPre, sMid, sPost;
        sPre = new StringBuffer();
        sPre.append(" SELECT l.LINK_ID, sdo_net.get_link_geometry('");
        sPre.append(nwName);
        sPre.append("',l.link_id) FROM ");
        sPre.append(linkTable);
        sPre.append(" l, ");

        // links whose start and end nodes pass the node filter
        sMid = new StringBuffer();
        sMid.append(" ( SELECT a.link_id, n.node_id FROM ");
        sMid.append(linkTable);
        sMid.append(" a, ");
        sMid.append(nodeTable);
        sMid.append(" n  WHERE ");
        sMid.append(" a.start_node_id = n.node_id AND ");
        sMid.append(nodeFilter);  sMid.append(") u");

        sMid.append(", ( SELECT b.link_id, n.node_id FROM ");
        sMid.append(linkTable);
        sMid.append(" b, ");
        sMid.append(nodeTable);
        sMid.append(" n  WHERE ");
        sMid.append(" b.end_node_id = n.node_id AND ");
        sMid.append(nodeFilter);  sMid.append(") v");

        if (linkFilter == null)
        { sPost = new StringBuffer();
          sPost.append(" WHERE l.link_id = u.link_id and l.link_id = v.link_id");
        }
        else
        {
          sPost = new StringBuffer();
          sPost.append(" WHERE ");
          sPost.append(linkFilter);
          sPost.append(" AND ");
          sPost.append(" l.link_id = u.link_id and l.link_id = v.link_id");
        }
        nodeQuery = sPre.toString() + sMid + sPost;
      }
      else
      {
        sb= new StringBuffer();
        sb.append(" SELECT distinct l.link_id FROM ");
        sb.append(linkTable);
        sb.append(" l, ");
        sb.append(nodeTable);
        sb.append(" n ");
        sb.append(" WHERE ( l.start_node_id = n.node_id ");
        sb.append(" AND ");
        sb.append(nodeFilter);
        sb.append(") ");
        sb.append(" OR ");
        sb.append("(l.end_node_id = n.node_id ");
        sb.append(" AND ");
        sb.append(nodeFilter);
        sb.append(" )");
        String sql = sb.toString();

        sb = new StringBuffer();
        sb.append(" SELECT l.LINK_ID, sdo_net.get_link_geometry('");
        sb.append(nwName);
        sb.append("',l.link_id) FROM ");
        sb.append(linkTable);
        sb.append(" l, ");
        sb.append(" (");
        sb.append(sql);
        sb.append(" ) b");
        sb.append(" WHERE l.link_id = b.link_id ");
        nodeQuery = sb.toString();
        // filter l
        if(linkFilter != null)
        {
          sb = new StringBuffer();
          sb.append(nodeQuery);
          sb.append(" AND ");
          sb.append(linkFilter);
          nodeQuery = sb.toString();
        }
      }
    }
    return nodeQuery;
  }

  private String getSQLLinkGeomFilterString(NetworkMetadata nmd, String nodeFilter, String linkFilter)
  {
    boolean directOnly = true;
    return getSQLLinkGeomFilterString(nmd, nodeFilter, linkFilter, directOnly);
  }

  private String getSQLLinkCostFilterString(NetworkMetadata nmd, String nodeFilter,
                                            String linkFilter, boolean directOnly)
  {
    String nodeTable = nmd.getNodeGeomMetadata().getTableName();
    String linkTable = nmd.getLinkGeomMetadata().getTableName();
    String costColumn = nmd.getNodeCostColumn();
    StringBuffer sb = null;
    if(nodeTable == null || linkTable == null)
      return null;

    if(nodeFilter != null)
    {
      nodeFilter = nodeFilter.trim();
      if(nodeFilter.length() == 0)
        nodeFilter = null;
    }
    if(linkFilter != null)
    {
      linkFilter = linkFilter.trim();
      if(linkFilter.length() == 0)
        linkFilter = null;
    }
    String nodeQuery = null;
    if(nodeFilter == null)
    {
      // no node filter
      if(linkFilter == null)
      {
        // false & false
        sb= new StringBuffer();
        sb.append(" SELECT link_id, ");
        sb.append(costColumn);
        sb.append("  FROM ");
        sb.append(linkTable);
        nodeQuery = sb.toString();
      }
      else
      {
        // false & true
        sb= new StringBuffer();
        sb.append(" SELECT l.link_id,  l.");
        sb.append(costColumn);
        sb.append(" FROM ");
        sb.append(linkTable);
        sb.append(" l ");
        sb.append(" WHERE ");
        sb.append(linkFilter);
        nodeQuery = sb.toString();
      }
    }
    else
    {
      if(directOnly)
      {
        StringBuffer sPre, sMid, sPost;
        sPre = new StringBuffer();
        sPre.append(" SELECT l.link_id, l.");
        sPre.append(costColumn);
        sPre.append(" FROM ");
        sPre.append(linkTable);
        sPre.append(" l, ");

        // links whose start and end nodes pass the node filter
        sMid = new StringBuffer();
        sMid.append(" ( SELECT a.link_id, n.node_id FROM ");
        sMid.append(linkTable);
        sMid.append(" a, ");
        sMid.append(nodeTable);
        sMid.append(" n  WHERE ");
        sMid.append(" a.start_node_id = n.node_id AND ");
        sMid.append(nodeFilter);  sMid.append(") u");

        sMid.append(", ( SELECT b.link_id, n.node_id FROM ");
        sMid.append(linkTable);
        sMid.append(" b, ");
        sMid.append(nodeTable);
        sMid.append(" n  WHERE ");
        sMid.append(" b.end_node_id = n.node_id AND ");
        sMid.append(nodeFilter);  sMid.append(") v");

        if (linkFilter == null)
        { sPost = new StringBuffer();
          sPost.append(" WHERE l.link_id = u.link_id and l.link_id = v.link_id");
        }
        else
        {
          sPost = new StringBuffer();
          sPost.append(" WHERE ");
          sPost.append(linkFilter);
          sPost.append(" AND ");
          sPost.append(" l.link_id = u.link_id and l.link_id = v.link_id");
        }
        nodeQuery = sPre.toString() + sMid + sPost;
      }
      else
      {
        sb= new StringBuffer();
        sb.append(" SELECT distinct l.link_id FROM ");
        sb.append(linkTable);
        sb.append(" l, ");
        sb.append(nodeTable);
        sb.append(" n ");
        sb.append(" WHERE ( l.start_node_id = n.node_id ");
        sb.append(" AND ");
        sb.append(nodeFilter);
        sb.append(") ");
        sb.append(" OR ");
        sb.append("(l.end_node_id = n.node_id ");
        sb.append(" AND ");
        sb.append(nodeFilter);
        sb.append(" )");
        String sql = sb.toString();

        sb = new StringBuffer();
        sb.append(" SELECT l.link_id, l.");
        sb.append(costColumn);
        sb.append(" FROM ");
        sb.append(linkTable);
        sb.append(" l, ");
        sb.append(" (");
        sb.append(sql);
        sb.append(" ) b");
        sb.append(" WHERE l.link_id = b.link_id ");
        nodeQuery = sb.toString();
        // filter l
        if(linkFilter != null)
        {
          sb = new StringBuffer();
          sb.append(nodeQuery);
          sb.append(" AND ");
          sb.append(linkFilter);
          nodeQuery = sb.toString();
        }
      }
    }
    return nodeQuery;
  }

  private String getSQLLinkCostFilterString(NetworkMetadata nmd, String nodeFilter, String linkFilter)
  {
    boolean directOnly = true;
    return getSQLLinkCostFilterString(nmd, nodeFilter, linkFilter, directOnly);
  }
}
