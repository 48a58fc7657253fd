// Stands in for the maker's CDISC Library client: the product list of /mdr/products.
package net.ralsania.cdisc.library.api.model;

import java.util.List;

import net.ralsania.web.api.Link;

public interface Products {

    List<Link> allLinks();
}
