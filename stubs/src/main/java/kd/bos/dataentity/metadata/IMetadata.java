// Stand-in for the Cosmic platform: kd.bos.dataentity.metadata.IMetadata
package kd.bos.dataentity.metadata;

public interface IMetadata {
    String getName();
}
