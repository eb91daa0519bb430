/*
 * Holds the array of child page infos passed in as one node's children.
 */
package com.brinera.essbase.dmf.client;

class PageNode
{
    IPageInfo[]        m_children;

    PageNode(IPageInfo[] a_children)
    {
        m_children = a_children;
    }
}
