package vellavex.mdf.modelcompare;

/**
 * Per meta model configuration of a comparison.
 */
public interface IMetaClassAttributeInfoProvider {
}
