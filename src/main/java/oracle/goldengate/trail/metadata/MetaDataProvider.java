package oracle.goldengate.trail.metadata;

import java.util.List;

import oracle.goldengate.trail.tao.MetaDataImage;

/**
 * Interface that represents the source
 * of the MetaData.
 */
public interface MetaDataProvider
{
   /**
    * Retrieve the MetaData for the attributes passed in.
    * @param attributes MetaDataImage base that contains the
    * information needed to find the MetaData.
    * @return MetaDataImage containing the MetaData
    * if it could be found otherwise, null.
    */
   public MetaDataImage requestMetaData(MetaDataImage attributes);

   /**
    * Get the SQLDialect applicable to the source MetaData.
    * @return SQLDialect
    */
   public SQLDialect getSQLDialect();

   /**
    * Method that returns the list of containers
    * (i.e. catalogs, schemas, etc.) of the provider.
    * @return List
    */
   public List getContainers();

   /**
    * Method that returns the list of items (i.e. tables) in the
    * container specified (i.e. database, catalog, schema, etc).
    * @param containerName String name of the container.
    * @return List of Items
    */
   public List getItems(String containerName);
}
