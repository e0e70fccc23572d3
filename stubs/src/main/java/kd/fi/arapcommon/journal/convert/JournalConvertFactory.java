// Stand-in for the AR/AP common module: the journal converter of a source entity
package kd.fi.arapcommon.journal.convert;

public interface JournalConvertFactory {
    JournalConverter getConverter(String entityKey);
}
