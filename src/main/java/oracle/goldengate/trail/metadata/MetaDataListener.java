package oracle.goldengate.trail.metadata;

import oracle.goldengate.trail.tao.MetaDataImage;

/**
 * Listens to changes in the MetaDataStorage.
 */
public interface MetaDataListener
{
   //
  // ADDED METHODS
   //
   /**
    * MetaDataImage was added.
    * @param meta MetaDataImage
    */
   public void added(MetaDataImage meta);

   //
   // UPDATED METHODS
   //
   /**
    * MetaDataImage was updated.
    * @param meta MetaDataImage
    */
   public void updated(MetaDataImage meta);

   //
   // DELETED METHODS
   //
   /**
    * MetaDataImage was deleted.
    * @param meta MetaDataImage
    */
   public void deleted(MetaDataImage meta);
}
