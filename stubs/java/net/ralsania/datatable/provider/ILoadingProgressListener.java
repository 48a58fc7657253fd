// Stands in for the host's library: what a provider reports loading progress to.
package net.ralsania.datatable.provider;

public interface ILoadingProgressListener {
}
