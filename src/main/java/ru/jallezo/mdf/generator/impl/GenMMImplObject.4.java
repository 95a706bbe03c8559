package ru.jallezo.mdf.generator.impl;
import vellavex.log.Log;
import vellavex.utilities.Pair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jmi.model.AggregationKindEnum;
import javax.jmi.model.Association;
import javax.jmi.model.AssociationEnd;
import javax.jmi.model.Attribute;
import javax.jmi.model.ModelElement;
import javax.jmi.model.MofClass;
import javax.jmi.model.MofContainer;
import javax.jmi.model.MofContainerElement;
import javax.jmi.model.ScopeKindEnum;
import javax.jmi.model.TypedElement;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFReuseUnit;
import ru.jallezo.mdf.ext.MDFTag;
import ru.jallezo.mdf.generator.GenMM;
import ru.jallezo.mdf.generator.impl.object.GenImplInterface;
import ru.jallezo.mdf.generator.impl.object.GenImplListSetAssociation;
import ru.jallezo.mdf.generator.impl.object.GenImplRefListAssociation;
import ru.jallezo.mdf.generator.impl.object.GenImplRefRefAssociation;
import ru.jallezo.mdf.generator.impl.object.GenImplSetSetAssociation;
import ru.jallezo.mdf.generator.jmi.GenMMInterfaceWriter;
import ru.jallezo.mdf.impl.MDFListImpl;
import ru.jallezo.mdf.impl.MDFObjectImpl;

/**
 * Writes the implementation code of a metamodel class.
 */
public class GenMMImplObject extends GenMMInterfaceWriter {
	protected MofClass						thisCls;
	/**
	 * Holds member information. Call {@link #collectMembers()} at desired pipeline position.
	 */
	protected Set<AssociationEnd>	instanceOtherEnds	= new HashSet<AssociationEnd>();
	/**
	 * see {@link #instanceOtherEnds}
	 */
	protected Set<Attribute>			instanceAttributes	= new HashSet<Attribute>();

	protected GenImplRefRefAssociation		genRefRef				= null;
	protected GenImplSetSetAssociation		genSetSet				= null;
	protected GenImplRefListAssociation		genRefList				= null;
	protected GenImplListSetAssociation		genListSet				= null;
	protected GenImplInterface						genImplInterface	= null;

	private Map<AssociationEnd, Pair<List<MofContainer>, MofClass>>	compositeContainers;
	private List<AssociationEnd>																		allAssociationEnds;
	protected List<AssociationEnd>																	_thisReuseAsssociationEnds;
	private boolean																									modelRootWritten	= false;

	class ContainedClassFilter implements ITypesFilter {
		private MofContainer	container;

		ContainedClassFilter( final MofContainer container )
		{
			this.container = container;
		}

		/**
		 * Excludes a class when the first entry of its root-container collection is nested in this
		 * filter's container. Only that first entry is examined; classes without root containers
		 * are kept.
		 */
		public boolean shouldAddType( final MofClass mc )
		{
			final Collection containers = (Collection) _generator.getRootClassesToContainers().get( mc );
			if ((containers != null) && (containers.size() > 0) && container.getContainedMofContainers().contains( containers.iterator().next() ))
				return false;
			return true;
		}
	}

	class ContainedTypesFilter implements ITypesFilter {
		private MofContainer	container;

		ContainedTypesFilter( final MofContainer container )
		{
			this.container = container;
		}

		public boolean shouldAddType( final MofClass mc )
		{
			return ((Collection) _generator.getRootClassesToContainers().get( mc )).contains( container );
		}
	}

	private void writeCleanup() {
		line( "public void cleanup()" );
		sblock();

		for( final Attribute attribute : instanceAttributes ) {
			final String attrname = getName( attribute );
			if( attribute.getType() instanceof MofClass ) {
				if( upper( attribute ) == 1 ) {
					// Single-valued class-typed attributes are set to null. Multi-valued ones get
					// a fresh empty collection of the class matching their multiplicity, not null.
					line( _jmi.setter( getName( attribute ), null ) + ";" );
				}
				else {
					final String className = _jmi.javaCollectionClass( attribute.getMultiplicity() );
					line( _jmi.setter( getName( attribute ), "new " + className + "()" ) + ";" );
				}
			}
		}
		for( final AssociationEnd end : instanceOtherEnds ) {
			final String otherName = _jmi.genName( end );
			final String refName = getRefName( end );
			final AssociationEnd other = _jmi.oppositeEnd( end );
			final boolean typeOf = _generator.hasTag( other, MDFTag.TYPE_OF );
			if( upper( end ) == 1 ) {
				if( typeOf ) {
					line( _jmi.type( end.getType() ) + " current = " + _jmi.getter( otherName ) + ";" );
					// For TYPE_OF ends, the generated cleanup throws before nulling when the
					// current opposite object exists but is not checked out.
					sif( "current != null && !current.mdfIsCheckedOut()" );
					line( "throw new com.elredor.generalStore.model.GIllegalOppositeObjectAccessException(\"Object is not allowed to change - instance is checked in.\", current);" );
					eif();
				}
				line( _jmi.setter( otherName, "(" + _jmi.type( end.getType() ) + ")null" ) + ";" );
			}
			else {
				// Multi-valued ends are cleared in place. The TYPE_OF flag is written into the
				// generated call as a literal true or false.
				line( "((" + MDFListImpl.class.getCanonicalName() + ")" + _jmi.getter( _jmi.genName( end ) ) + ").internalClear(" + Boolean.toString( typeOf ) + ");" );
			}
		}

		line( "super.cleanup();" );
		eblock();
	}

	private void writeDetachModelReferences() {
		line( "public void detachModelReferences()" );
		sblock();
		for( final Attribute attribute : instanceAttributes ) {
			if( attribute.getType() instanceof MofClass ) {
				// Fields are assigned directly here, whereas cleanup goes through the setters.
				line( vname( attribute ) + " = null;" );
			}
		}
		for( final AssociationEnd end : instanceOtherEnds ) {
			line( vname( end ) + " = null;" );
		}
		line( "super.detachModelReferences();" );
		eblock();
	}

	private void writeGetElementContents() {
		line( "public Set mdfGetElementContents()" );
		sblock();
		line( "Set ret = super.mdfGetElementContents();" );
		for( final Attribute attribute : instanceAttributes ) {
			if( attribute.getType() instanceof MofClass ) {
				if( upper( attribute ) == 1 ) {
					line( "ret.add(" + _jmi.getter( getName( attribute ) ) + ");" );
				}
				else {
					line( "ret.addAll(" + _jmi.getter( getName( attribute ) ) + ");" );
				}
			}
		}
		for( final AssociationEnd end : instanceOtherEnds ) {
			final AssociationEnd other = _jmi.oppositeEnd( end );
			// Only ends whose opposite end is COMPOSITE contribute, so plain references are never
			// reported as contents.
			if( AggregationKindEnum.COMPOSITE == other.getAggregation() ) {
				final String otherName = _jmi.genName( end );
				if( end.getMultiplicity().getUpper() == 1 ) {
					line( "ret.add(" + _jmi.getter( otherName ) + ");" );
				}
				else {
					line( "ret.addAll(" + _jmi.getter( otherName ) + ");" );
				}
			}
		}
		// Single-valued getters are added without a check and may yield null, so null is removed
		// from the result.
		line( "ret.remove( null );" );
		line( "return ret;" );
		eblock();
	}

	private void writeGetLoadedElementContents() {
		line( "public Set<" + MDFObject.class.getCanonicalName() + "> mdfGetLoadedElementContents()" );
		sblock();
		line( "Set<" + MDFObject.class.getCanonicalName() + "> ret = super.mdfGetLoadedElementContents();" );
		for( final Attribute attribute : instanceAttributes ) {
			if( attribute.getType() instanceof MofClass ) {
				if( upper( attribute ) == 1 ) {
					writeLoadedArtifact( attribute );
				}
				else {
					writeLoadedArtifactList( attribute );
				}
			}
		}
		for( final AssociationEnd end : instanceOtherEnds ) {
			final AssociationEnd other = _jmi.oppositeEnd( end );
			if( AggregationKindEnum.COMPOSITE == other.getAggregation() ) {
				if( end.getMultiplicity().getUpper() == 1 ) {
					writeLoadedArtifact( end );
				}
				else {
					writeLoadedArtifactList( end );
				}
			}
		}
		line( "ret.remove( null );" );
		line( "return ret;" );
		eblock();
	}

	private void writeGetInternalElementContents() {
		line( "/**" );
		line( "/* DO NOT USE!!! stictly internal method" );
		line( "/* these method is used to get children without dynamically loading the real artefacts" );
		line( "/* the returned list may contain @link MDFObjectProxy objects" );
		line( "*/" );
		line( "public Set mdfGetInternalElementContents()" );
		sblock();
		line( "Set ret = super.mdfGetInternalElementContents();" );
		for( final Attribute attribute : instanceAttributes ) {
			if( attribute.getType() instanceof MofClass ) {
				if( upper( attribute ) == 1 ) {
					line( "ret.add(" + _jmi.getterInternal( getName( attribute ) ) + ");" );
				}
				else {
					line( "ret.addAll(((ru.jallezo.mdf.impl.MDFListImpl)" + _jmi.getter( getName( attribute ) ) + ").internalGetList());" );
				}
			}
		}
		for( final AssociationEnd end : instanceOtherEnds ) {
			final AssociationEnd other = _jmi.oppositeEnd( end );
			if( AggregationKindEnum.COMPOSITE == other.getAggregation() ) {
				if( end.getMultiplicity().getUpper() == 1 ) {
					line( "ret.add(" + _jmi.getterInternal( _jmi.genName( end ) ) + ");" );
				}
				else {
					line( "ret.addAll(((ru.jallezo.mdf.impl.MDFListImpl)" + _jmi.getter( _jmi.genName( end ) ) + ").internalGetList());" );
				}
			}
		}
		line( "ret.remove( null );" );
		line( "return ret;" );
		eblock();
	}

	private void writeContainsInvisibleElementContents() {
		line( "/**" );
		line( "/* This method is used to check if at least one of the direct children of this artifact is not visible for the user" );
		line( "*/" );
		line( "public boolean mdfContainsInvisbleElementContents()" );
		sblock();
		sif( "super.mdfContainsInvisbleElementContents()" );
		line( "return true;" );
		eif();
		for( final Attribute attribute : instanceAttributes ) {
			if( attribute.getType() instanceof MofClass ) {
				if( upper( attribute ) == 1 ) {
					line( "ret.add(" + _jmi.getterInternal( getName( attribute ) ) + ");" );
				}
				else {
					line( "if(((" + MDFListImpl.class.getCanonicalName() + ")" + _jmi.getter( getName( attribute ) ) + ").containsInvisibleElements()) return true;" );
				}
			}
		}
		for( final AssociationEnd end : instanceOtherEnds ) {
			final AssociationEnd other = _jmi.oppositeEnd( end );
			if( AggregationKindEnum.COMPOSITE == other.getAggregation() ) {
				if( end.getMultiplicity().getUpper() == 1 ) {
					final String getterInternal = _jmi.getterInternal( _jmi.genName( end ) );
					// A single child counts as invisible when it is a not-visible proxy, or an MDF
					// object without read access.
					line( "if(" + getterInternal + " instanceof " + MDF_NOT_VISIBLE_OBJECT_PROXY + " || (" + getterInternal + " instanceof " + MDF_OBJECT + " && !((" + MDF_OBJECT + ")" + getterInternal + ").hasReadAccess())) return true;" );
				}
				else {
					line( "if(((" + MDFListImpl.class.getCanonicalName() + ")" + _jmi.getter( _jmi.genName( end ) ) + ").containsInvisibleElements()) return true;" );
				}
			}
		}
		line( "return false;" );
		eblock();
	}

	private void writeLoadedArtifactList( final ModelElement mof )
	{
		line( "mdfInternalAddLoadedArtifactList(" + vname( mof ) + ", ret);" );
	}

	private void writeLoadedArtifact( final ModelElement mof )
	{
		line( "mdfInternalAddLoadedArtifact(" + vname( mof ) + ", ret);" );
	}

	protected boolean isRefSetAssociation( final AssociationEnd one, final AssociationEnd other )
	{
		// True when one end is single-valued and the other is a set. For example, upper 1 against
		// an unordered many-end gives true.
		final boolean refset1 = ((upper( one ) == 1) && _jmi.isSet( other ));
		final boolean refset2 = ((upper( other ) == 1) && _jmi.isSet( one ));
		if( refset1 || refset2 )
			return true;

		return false;
	}

	protected boolean isListSetAssociation( final AssociationEnd one, final AssociationEnd other )
	{
		final boolean both = (_jmi.isMultiple( one ) && _jmi.isMultiple( other ));
		// Both ends must be multi-valued and exactly one of them ordered. Two ordered or two
		// unordered ends give false.
		final boolean list1 = (!isOrdered( other ) && isOrdered( one ) && both);
		final boolean list2 = (!isOrdered( one ) && isOrdered( other ) && both);
		if( list1 || list2 )
			return true;
		return false;
	}

	private void collectMembers()
	{
		for( final MofClass mc : notImpl() ) {
			collectInstanceAttributes( mc );
			collectOtherEnds( mc );
		}
		// The sets become unmodifiable after collection, so collectMembers can run only once. A
		// second run would fail when adding. All writers that iterate these sets must run after
		// it.
		instanceAttributes = Collections.unmodifiableSet( instanceAttributes );
		instanceOtherEnds = Collections.unmodifiableSet( instanceOtherEnds );
	}

	private void collectInstanceAttributes( final MofClass mc )
	{
		for( final Object po : mc.getContents() ) {
			if( !(po instanceof Attribute) )
				continue;
			final Attribute attribute = (Attribute) po;
			if( attribute.isDerived() || (ScopeKindEnum.INSTANCE_LEVEL != attribute.getScope()) || _generator.hasTag( attribute, MDFTag.INTERNAL ) )
				continue;
			instanceAttributes.add( attribute );
		}
	}

	private void collectOtherEnds( final MofClass mc )
	{
		// Each association end returned for mc is replaced by its opposite end. The writers name
		// the generated members after that stored end through genName.
		for( final TypedElement cte : (Collection<TypedElement>) _jmi.elementsByType( mc ) ) {
			if( !(cte instanceof AssociationEnd) )
				continue;
			final AssociationEnd other = _jmi.oppositeEnd( (AssociationEnd) cte );
			instanceOtherEnds.add( other );
		}
	}

	protected boolean isRefListAssociation( final AssociationEnd one, final AssociationEnd other )
	{
		// True when one end is a list and the other has upper bound 1.
		final boolean reflist1 = (_jmi.isList( one ) && (upper( other ) == 1));
		final boolean reflist2 = (_jmi.isList( other ) && (upper( one ) == 1));
		if( reflist1 || reflist2 )
			return true;
		return false;
	}

	private void collectReuseAssociationEnds()
	{
		final List list = collectAllAssociationEnds();
		_thisReuseAsssociationEnds = new ArrayList<AssociationEnd>();
		for( final Iterator iter = list.iterator(); iter.hasNext(); ) {
			final AssociationEnd element = (AssociationEnd) iter.next();
			// Only composite ends from this class and its supertypes take part in
			// mdfPrepareElementBeforeLink.
			if( element.getAggregation() == AggregationKindEnum.COMPOSITE ) {
				_thisReuseAsssociationEnds.add( element );
			}
		}
	}

	private void generateNotImplStructure() throws IOException {
		// Every end processed for any notImpl class is recorded here. The list is used only when
		// container support is generated.
		final List<AssociationEnd> were = new ArrayList<AssociationEnd>();// association ends that we already have
		// implemented

		for( final MofClass mc : notImpl() ) {
			writeModelRootFlag( mc );

			generateOperations( mc );
			line( "// implementing: " + _jmi.type( mc ) + " (generated by " + getClass().getSimpleName() + "#generateNotImplStructure)" );
			genImplInterface.generate( mc );

			for( final TypedElement cte : (Collection<TypedElement>) _jmi.elementsByType( mc ) ) {
				if( !(cte instanceof AssociationEnd) )
					continue;
				final AssociationEnd ae = (AssociationEnd) cte;
				were.add( ae );
				final MofContainer container = ((Association) ae.getContainer()).getMofContainerOfExcluded();

				final AssociationEnd other = _jmi.oppositeEnd( ae );

				genRefList.generateAssociationEnd( ae, other );
				genSetSet.generateAssociationEnd( ae, other );
				genRefRef.generateAssociationEnd( ae, other );
				genListSet.generateAssociationEnd( ae, other );
				if( _jmi.isGenerateContainerSupport() ) {
					if( _generator.hasTag( ae, MDFTag.RU_BOUNDARY_AGGREGATION ) ) {
						override();
						line( "public Collection<" + MDFReuseUnit.class.getCanonicalName() + "> mdfGetBoundaryOfReuseUnits()" );
						sblock();
						line( "return " + _jmi.getter( _jmi.genName( other ) ) + ";" );
						eblock();
					}
					if( _generator.hasTag( ae, MDFTag.RU_CORE_AGGREGATION ) ) {
						override();
						line( "public Collection<" + MDFReuseUnit.class.getCanonicalName() + "> mdfGetCoreOfReuseUnits()" );
						sblock();
						line( "return " + _jmi.getter( _jmi.genName( other ) ) + ";" );
						eblock();
					}
				}
			}
		}
		if( _jmi.isGenerateContainerSupport() ) {
			generateMorphRelatedObjects( were );
		}
	}

	/**
	 * Writes mdfIsModelRoot() once, for the first class tagged with {@link MDFTag#MODEL_ROOT}.
	 * 
	 * @param mc
	 */
	private void writeModelRootFlag( final MofClass mc )
	{
		// Only the first class in notImpl order that carries the tag writes the override. A second
		// mdfIsModelRoot in the same generated class would not compile.
		if( !modelRootWritten && _generator.hasTag( mc, MDFTag.MODEL_ROOT, true ) ) {
			modelRootWritten = true;
			line( "@Override" );
			line( "public boolean mdfIsModelRoot()" );
			sblock();
			line( "return true;" );
			eblock();
		}
	}

	private void writeContainerSupport()
	{
		if( _jmi.isGenerateContainerSupport() ) {
			// compositeContainers must already be computed, and _thisReuseAsssociationEnds
			// collected, before this runs. The prepare writer calls size() on that list.
			generateUpdateContainerOfRelatedObjects( compositeContainers );
			generateMdfUpdateMDFContainerFor( compositeContainers );
			writePrepareElementBeforeLink();
			generateMorphReusedToRevisionBranch();
		}
	}

	/**
	 * Creates a map with entries for each existing composite-composition association pointing to a reachable assoc end even
	 * when the the {@link MofClass} of the other end is not a direct descendant.
	 * 
	 * @return Unmodifiable map according to the method's description.
	 */
	private Map<AssociationEnd, Pair<List<MofContainer>, MofClass>> computeCompositeContainers()
	{
		// Precondition: the generator must hold a possible-container collection for thisCls, and
		// for every class reached in the search below. The lookups use these collections without a
		// null check.
		final Collection possibleContainers = (Collection) _generator.getClassToPossibleContainers().get( thisCls );
		final Map map = new HashMap();
		for( final AssociationEnd end : allAssociationEnds ) {
			if( end.getAggregation() != AggregationKindEnum.COMPOSITE )
				continue;
			final AssociationEnd other = _jmi.oppositeEnd( end );
			final Association association = (Association) end.getContainer();
			// An association that is excluded from a container this class can live in is only
			// logged. It gets no map entry, so no container update is generated for it.
			if( (association.getMofContainerOfExcluded() != null) && possibleContainers.contains( association.getMofContainerOfExcluded() ) ) {
				Log.trace( "Avoiding updates on association from {0} over {1} - {2} to {3}", new Object[] { end.getType().getName(), end.getName(), other.getName(), other.getType().getName() } );
				continue;
			}
			final MofClass otherClass = (MofClass) other.getType();
			final Set visited = new HashSet();
			final LinkedList queue = new LinkedList();
			queue.add( otherClass );
			// Breadth-first search over the opposite class and its subtypes. The first class whose
			// possible containers overlap with this class's containers wins, and its overlapping
			// containers are stored. The visited set stops a subtype reachable through several
			// supertypes from being examined twice.
			while( queue.size() > 0 ) {
				final MofClass queued = (MofClass) queue.removeFirst();
				if( !visited.add( queued ) )
					continue; // Class already visised
				final Collection otherContainer = (Collection) _generator.getClassToPossibleContainers().get( queued );
				final List matchingContainer = new ArrayList( otherContainer.size() );
				for( final Iterator i2 = otherContainer.iterator(); i2.hasNext(); ) {
					final MofContainer candidate = (MofContainer) i2.next();
					if( possibleContainers.contains( candidate ) ) {
						matchingContainer.add( candidate );
					}
				}
				if( matchingContainer.size() > 0 ) {
					map.put( end, new Pair( matchingContainer, queued ) );
					break; // ActualClass found
				}
				queue.addAll( queued.getSubtypes() );
			}
			// Every composite end that reaches this point gets an entry, even when the subtype
			// search found no shared container. Such an end maps to an empty container list paired
			// with the end's own type, so later lookups find a value. Ends skipped at the
			// exclusion check get no entry at all.
			if( (end.getAggregation() == AggregationKindEnum.COMPOSITE) && !map.containsKey( end ) ) {
				map.put( end, new Pair( Collections.emptyList(), (MofClass) end.getType() ) );
			}
		}
		return Collections.unmodifiableMap( map );
	}

	/**
	 * Collect all association ends of this class and its supertypes.
	 */
	private List<AssociationEnd> collectAllAssociationEnds()
	{
		final List elements = new ArrayList<AssociationEnd>();
		final Set supertypes = new HashSet();
		// The set holds the supertypes and thisCls itself. HashSet iteration leaves the order of
		// the returned ends unspecified.
		GenMM.getAllSupertypes( thisCls, supertypes );
		supertypes.add( thisCls );
		for( final Iterator s = supertypes.iterator(); s.hasNext(); ) {
			final MofClass mc = (MofClass) s.next();
			final Collection typedElements = mc.getTypedElements();
			for( final Iterator e = typedElements.iterator(); e.hasNext(); ) {
				final Object me = e.next();
				if( me instanceof AssociationEnd ) {
					elements.add( (AssociationEnd) me );
				}
			}
		}
		return Collections.unmodifiableList( elements );
	}

	private void writePrepareElementBeforeLink()
	{
		line( "public Object mdfPrepareElementBeforeLink(Object element, int roleId, String roleName, int oppositeRoleId, String oppositeRoleName)" );
		sblock();
		sif( "!(element instanceof " + MDFObject.class.getCanonicalName() + ")" );
		line( "return element;" );
		eif();
		// Without composite reuse ends no switch is written, and the generated method returns
		// every element unchanged.
		if( _thisReuseAsssociationEnds.size() > 0 ) {
			line( "Object result = null;" );
			line( "switch(roleId)" );
			sblock();
			final Collection possibleContainers = (Collection) _generator.getClassToPossibleContainers().get( thisCls );
			for( final AssociationEnd end : _thisReuseAsssociationEnds ) {
				final AssociationEnd other = _jmi.oppositeEnd( end );
				line( "// relation from " + end.getType().getName() + " over " + end.getName() + " - " + other.getName() + " to " + other.getType().getName() );
				// The case label is the collection id of the opposite end, matching the roleId the
				// generated method receives.
				line( "case " + _jmi.genCollectionId( other ) + ":" );
				sblock();
				final Set subTypes = getAllSubTypes( (MofClass) other.getType(), null );
				line( MDFObjectImpl.class.getCanonicalName() + " mdfObject = (" + MDFObjectImpl.class.getCanonicalName() + ") element;" );
				for( final Iterator i = subTypes.iterator(); i.hasNext(); ) {
					final MofClass mc = (MofClass) i.next();
					// Subtypes flagged isAttribute are removed here so the container loop below
					// writes no second check for them. Concrete ones are linked as they are,
					// without preparation.
					if( mc.isAttribute() ) {
						i.remove();
						if( !mc.isAbstract() ) {
							line( "// skip types with flag \"isAttribute\"" );
							sif( "mdfObject != null && " + _jmi.getFullQualifiedInterfaceName( mc ) + ".class.equals(mdfObject.mdfGetInterfaceClass())" );
							line( "result = mdfObject;" );
							line( "break;" );
							eif();
						}
					}
				}
				sif( "mdfGetMDFContainer() != null && mdfGetMDFContainer().mdfGetContainerType() != null && mdfGetMDFContainer().mdfGetContainerType().mdfGetContainerKnowledge() != null" );
				for( final MofContainer container : (Collection<MofContainer>) possibleContainers ) {
					if( !isContainerForcingNonVersionObjects( container ) )
						continue;
					final List containedElements = container.getMofContainedElement();
					final Set rootSubTypes = getAllSubTypes( container.getMofContainerRoot(), null );
					// the container check is opened once, before the first skipped type
					boolean first = true;
					// Declared per container, so a class gets at most one check per container. It
					// may still appear again under another container.
					final Set written = new vellavex.utilities.collections.HashSet();
					for( final MofContainerElement element : (List<MofContainerElement>) containedElements ) {
						// Only classes outside the root's subtype tree are handled. Their subtypes
						// are filtered by ContainedClassFilter, and root subtypes are removed
						// again because a subtype can sit in both trees.
						if( element instanceof MofClass && !rootSubTypes.contains( element ) ) {
							final Set elementSubTypes = getAllSubTypes( (MofClass) element, new ContainedClassFilter( container ) );
							elementSubTypes.removeAll( rootSubTypes );
							for( final MofClass mc : (Set<MofClass>) elementSubTypes ) {
								if( subTypes.contains( mc ) && written.add( mc ) && !mc.isAbstract() ) {
									if( first ) {
										line( "// skip types contained as non-version-object in " + container.getName() );
										sif( "\"" + container.getName() + "\".equals(mdfGetMDFContainer().mdfGetContainerType().mdfGetContainerKnowledge().mdfGetMofName())" );
										first = false;
									}
									sif( "mdfObject != null && " + _jmi.getFullQualifiedInterfaceName( mc ) + ".class.equals(mdfObject.mdfGetInterfaceClass())" );
									line( "result = mdfObject;" );
									line( "break;" );
									eif();
								}
							}
						}
					}
					if( !first ) {
						eif();
					}
				}
				// This fallback is only reached when container knowledge is present. Otherwise the
				// generated code leaves result null at the outer break, and the method returns the
				// element unchanged.
				line( "result = internalPrepareElementBeforeLink(mdfObject);" );
				line( "break;" );
				eif();
				line( "break;" );
				eblock();
			}
			eblock();
			sif( "result != null" );
			line( "return result;" );
			eif();
		}
		line( "return element;" );
		eblock();
	}
}
