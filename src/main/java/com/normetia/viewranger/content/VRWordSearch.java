/*
 * Looks up the words of a search string in a letter tree stored in a file, and collects the points
 * filed under the node each word reaches. doPossibleSearch walks the tree one level per letter for
 * at most the first six letters of one word, keeps the node it reached and counts every point
 * beneath it. refineSearch must follow a successful doPossibleSearch, because it resumes at that
 * stored node and passes each node's point list to checkMatch. checkMatch reads the point records,
 * filters them by area, category, system flag, the other searched words and proximity words, and
 * appends matches to the caller's results. Each tree node holds a child count byte, five bytes per
 * child (a letter code, then a four-byte pointer), an unsigned short point count and that many
 * four-byte record pointers.
 */
package com.normetia.viewranger.content;

import com.normetia.util.VRRectBoundsTree;
import com.normetia.viewranger.VRIntegerPoint;
import com.normetia.viewranger.VRRectangle;
import com.normetia.viewranger.VRStringUtils;
import com.normetia.viewranger.VRVrcFileUtils;
import com.normetia.viewranger.overlay.VRBaseObject;
import com.normetia.viewranger.overlay.VRIcons;
import com.normetia.viewranger.overlay.VRMarker;
import com.normetia.viewranger.overlay.VRPOIClassification;
import com.normetia.viewranger.overlay.VRUserMarkerPoint;
import com.normetia.viewranger.settings.MapSettings;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Vector;

/**
 * Word search
 */
public class VRWordSearch 
{
	/**
	 * Offset in the input string where this word starts; with my_length, checkMatch and
	 * checkMarkerMatch use it to cut the word back out of the search text.
	 */
	private int my_start = 0;
	/**
	 * Length of the word, from its start to the first following space or to the end of the input.
	 */
	private int my_length = 0;
	private int my_possible_count = 0;
	/**
	 * File offset of the tree node reached by the last successful doPossibleSearch; it is 0 when
	 * nothing matched.
	 */
	private long my_node_ptr = 0;
	
	/**
	 * Index of the word's last character in the input: start 4 and length 3 give 6, and an empty
	 * word gives start-1.
	 */
	public int getEnd()
	{
		return my_start+my_length-1;
	}
	
	public int getPossibleCount()
	{
		return my_possible_count;
	}
	
	/**
	 * Returns -1 for a skipped common word, 0 for an empty word or a failed tree walk, and
	 * otherwise the number of points in the subtree of the matched node. index is the file offset
	 * of the tree root. Every call resets the state first, so a failure leaves my_node_ptr at 0.
	 */
	public int doPossibleSearch(String input, int start, FileChannel in, ByteBuffer buffer, long index) throws IOException, IllegalArgumentException
	{
		my_start = start;
		boolean found = false;
		my_possible_count = 0;
		my_length = 0;
		my_node_ptr = 0;

		String text = input.substring(start);
		
		// limit ourself to a single word
		int space_index = text.indexOf(' ');
		if(space_index > 0)
		{
			text = text.substring(0, space_index);
		}
		
		my_length = text.length();
		if(my_length==0)
			return 0;
		
		// Skip small words which would be very common (ie. the, fm, etc.)
		if(my_length==2)
		{
			if(text.equals("fm") || text.equals("ho"))
				return -1;
		}
		else if(my_length==3)
		{
			if(text.equals("and") || text.equals("the"))
				return -1;
		}
		// For country setting 17, every two-letter word is skipped as well, along with "lake" and
		// "creek".
		if(MapSettings.getInstance().getCountry()==17)
		{
			if(my_length==2)
				return -1;
			else if(my_length==4) // "lake"
			{
				if(text.equals("lake"))
					return -1;
			}
			else if(my_length==5) // "creek"
			{
				if(text.equals("creek"))
					return -1;
			}
		}

		int indexer;
		
		// up to 38 entries of 5 bytes each
		int add = 0;
		int last_char = 0xFF;
		// Holds the child entries of one node; 190 bytes fit 38 entries of five bytes.
		byte[] cmp = new byte[190];
		int value;
		
		in.position(index);
		// Only the first six letters are matched in the tree: "mountain" walks m-o-u-n-t-a, and
		// the full word is checked later against names and descriptions.
		int max = Math.min(6,my_length); // at most 6 chars
		
		for(indexer = 0; indexer < max; indexer++)
		{ 			
			// A count of 0 means the node has no children, so the walk ends early and the search
			// fails.
			int count = VRVrcFileUtils.readByte(in,buffer); // numer of letters on next level
			
			if(count == 0)
				break;
			// The buffer limit is set to exactly count*5 bytes so that the single read fetches
			// only this node's entries.
			add = count*5;
			buffer.rewind();
			buffer.limit(add);
			buffer.rewind();
			in.read(buffer);
			buffer.rewind();
			buffer.get(cmp,0,add); // cmp[0] first letter
			add=0;
			
			last_char = VRStringUtils.charToNumber(text.charAt(indexer));

			int ptr = -1;
			
			// Linear scan of the entries by their first byte, the letter code; add is left at the
			// matching entry's offset.
			for(int i=0;i<count;i++)
			{
				if(cmp[add]==last_char)
				{
					ptr = i;
					break;
				}
				add += 5;
			}
						
			value = 0;
			if(ptr>=0)
			{
				// The pointer follows the letter byte, hence add+1. A missing letter and a zero
				// pointer both end the walk.
				value = VRVrcFileUtils.readInt(cmp,add+1,buffer);
			}
			
			if(value==0)
				break;
			
			in.position(value);
		}
		
		// only a match of all leading characters counts
		found = indexer == max;
		
		if(found)
		{
			// The last pointer followed left the channel at the matched node, so its offset is
			// kept for refineSearch.
			my_node_ptr = in.position();
			my_possible_count = countSubTree(in,buffer);

			return my_possible_count;
		}

		return 0;
	}
	
	/**
	 * Counts the points of the node at the current channel position plus those of all its
	 * descendants, depth first. It leaves the channel just past the node's point count.
	 */
	private int countSubTree(FileChannel in, ByteBuffer buffer) throws IOException
	{
		int result = 0;
		
		int count = VRVrcFileUtils.readByte(in,buffer); // numer of letters on next level
		
		if(count!=0)
		{
			int len = count*5;
			byte[] cmp = new byte[len];
			
			// Read ptrs
			for(int n=0;n<len;n++)
			{
				cmp[n] = VRVrcFileUtils.readByte(in,buffer);
			}
			
			// Position after the child entries, where this node's point count lies; it is restored
			// once the recursion has moved the channel away.
			long org_ptr = in.position();
			
			// Iterate down the tree and count
			for(int n=0;n<count;n++)
			{
				int i = VRVrcFileUtils.readInt(cmp,n*5+1,buffer);
				in.position(i);
				
				result += countSubTree(in,buffer);
			}
			
			in.position(org_ptr);
		}

		// A node with no children goes straight from its zero count byte to its point count.
		int point_count = VRVrcFileUtils.readUnsignedShort(in,buffer);

		result += point_count;
	
		return result;
	}
	
	/**
	 * Must follow a doPossibleSearch that found a node, since it starts from my_node_ptr; it
	 * returns the number of markers added to results.
	 */
	public int refineSearch(String text, String prox_text, VRRectangle area, int category, FileChannel in, ByteBuffer buffer, Vector<VRWordSearch> others, int prox_word_count, int features_mask, int include_flags, Vector<VRMarker> results,  final int max_results, int poi_set_id, boolean search_local_only) throws IOException
	{
		in.position(my_node_ptr);
		return refineSearchInternal(text, prox_text, area, category,in,buffer, others,prox_word_count, features_mask, include_flags, results, max_results, poi_set_id, search_local_only);
	}
	
	/**
	 * Same depth-first walk as countSubTree, but children are searched before the node's own
	 * points, and max_results acts as a remaining budget that shrinks with each match.
	 */
	private int refineSearchInternal(String text, String prox_text, VRRectangle area, int category, FileChannel in, ByteBuffer buffer, Vector<VRWordSearch> others, int prox_word_count, int features_mask, int include_flags, Vector<VRMarker> results, final int max_results, int poi_set_id, boolean search_local_only) throws IOException
	{
		int result = 0;

		int count = VRVrcFileUtils.readByte(in,buffer); // numer of letters on next level
		if(count!=0)
		{
			int len = count*5;
			byte[] cmp = new byte[len];
			
			buffer.rewind();
			buffer.limit(len);
			buffer.rewind();
			in.read(buffer);
			buffer.rewind();
			buffer.get(cmp,0,len);
			
			long org_ptr = in.position();
			
			// Iterate down the tree and count
			for(int n=0;n<count;n++)
			{
				int i = VRVrcFileUtils.readInt(cmp,n*5+1,buffer); // +1 to skip first letter
				in.position(i);
				
				// Budget example: with max_results 10 and children yielding 4 and then 6, nothing
				// is left at the third child, so the loop stops.
				int max_results_to_get = max_results - result;
				if( max_results >=0 && max_results_to_get<=0)
				{
					break;
				}
				else
				{
					result += refineSearchInternal(text, prox_text, area,category, in,buffer, others, prox_word_count, features_mask, include_flags, results, max_results_to_get,poi_set_id, search_local_only);
				}
			}
			
			in.position(org_ptr);
		}
		
		// The node's own points are read only when this budget is above zero; the restore above
		// has put the channel back on the point count.
		int max_results_to_get = max_results - result;

		if (max_results_to_get > 0)
		{	
			int point_count = VRVrcFileUtils.readUnsignedShort(in, buffer);
			
			result += checkMatch(point_count,text, prox_text,area, category, in, buffer, others, prox_word_count, features_mask, include_flags, results,max_results_to_get,poi_set_id,search_local_only);
		}
		
		return result;
	}

	/**
	 * num is the node's point count, and the channel must sit on its first record pointer. Returns
	 * how many entries were appended to results. include_flags bit 2 admits system POIs and bit 1
	 * admits the others.
	 */
	public static int checkMatch(int num, String text, String prox_text, VRRectangle area, int category, FileChannel in, ByteBuffer buffer, Vector<VRWordSearch> others , int prox_word_count, int features_mask, int include_flags, final Vector<VRMarker> results, int max_results, final int poi_set_id, boolean search_local_only) throws IOException
	{
		int result = 0;
		
		// Local mode reads whole objects through VRRectBoundsTree, which is given the area; the
		// int at file offset 0 is passed along as its point mask.
		if(search_local_only)
		{
			long org_ptr = in.position();
			in.position(0);
			int point_mask = VRVrcFileUtils.readInt(in,buffer);
			in.position(org_ptr);
			
			int ptrs[] = new int[num];
	
			// Read ptrs
			for(int n=0;n<num;n++)
			{
				ptrs[n] = VRVrcFileUtils.readInt(in,buffer);
			}
	
			result = 0;
			for(int n=0;n<num;n++)
			{
				in.position(ptrs[n]);
				VRBaseObject o = VRRectBoundsTree.readObject(in,buffer,poi_set_id,point_mask,area,false, null);
				if(o!=null && o.isAMarker())
				{
					VRMarker m = (VRMarker)o;
					int namebook_category = m.getClassification();
					
					boolean ok = true;
					
					// A category filter applies only when both sides are classified. A different
					// category still passes when the marker's class lies within the searched one.
					if(category>0 && namebook_category!=0) // 0 - unclassified
					{
						// marker classification
						if(category!=namebook_category)
						{
							if(!VRPOIClassification.getClassification().isCategoryContainedWithin(namebook_category, category))
							{
								ok = false;
							}
						}
					}
					
					if(((include_flags&2)==0 && m.getSystemPoiFlag()) || ((include_flags&1)==0 && m.getSystemPoiFlag()==false))
						ok = false;
					
					if(ok)
					{
						String mname = (String)VRStringUtils.flattenString(m.getName())[0];
						String mdesc = (String)VRStringUtils.flattenString(m.getDescription())[0];						
						
						for(int i=0;i<others.size();i++)
						{
							VRWordSearch s = others.elementAt(i);
							// my_start and my_length index into text, so text must be the same
							// input the word searches were run on.
							String search_str = text.substring(s.my_start,s.my_start+s.my_length);
							
							boolean b = findAndBlank(mname,search_str)!=null;
							if(b==false)
								b = findAndBlank(mdesc,search_str)!=null;
							
							if(!b)
							{
								ok = false;
								break;
							}
						}	
					}
					
					if(ok)
					{
						// A negative poi_set_id leaves the marker's set id unchanged.
						if(poi_set_id>=0)
							m.setPOISetId(poi_set_id);
						results.add(m);
						result++;
						if(result>max_results)												
							break;
					}	
				}
			}
			return result;
		}
		
		if(num>0)
		{
			// Non-local mode parses the record bytes directly. features_mask says which optional
			// fields each record carries, and they must be read in exactly this order.
			int ptrs[] = new int[num];

			// Read ptrs
			for(int n=0;n<num;n++)
			{
				ptrs[n] = VRVrcFileUtils.readInt(in,buffer);
			}

			String desc = null;
			String desc_flattened = null;
			String proximity = null;
			String proximity_flattened = null;

			result = 0;
			for(int n=0;n<num;n++)
			{
				// Each record is reached through its own pointer, so a record left half-read when
				// rejected does not affect the next one.
				in.position(ptrs[n]);

				int lat = VRVrcFileUtils.readInt(in,buffer);
				int lon = VRVrcFileUtils.readInt(in,buffer);
				int lat_up = lat;
				int lon_right = lon;

				// Bit 8 means records carry a bounding box, which is tested for overlap with area;
				// without it, only the point is tested, and lat_up and lon_right just repeat it.
				boolean need_area_check = (features_mask&8)!=0;
				if(need_area_check)
				{
					lat_up = VRVrcFileUtils.readInt(in,buffer);
					lon_right = VRVrcFileUtils.readInt(in,buffer);
				}
	
				boolean ok = true;
				if(area!=null)
				{
					if(need_area_check==false)
					{
						if(area.isPointInRect(new VRIntegerPoint(lat,lon))==false)
							ok = false;
					}
					else if(area.intersects(new VRRectangle(lat,lon,lat_up,lon_right))==false)
						ok = false;
				}
				
				int namebook_category = 0;
				if(ok && ((features_mask&1)!=0)) // store category
				{
					// Bit 0x20 widens the stored category from one byte to an int.
					if((features_mask&0x20)!=0)
						namebook_category = VRVrcFileUtils.readInt(in,buffer);
					else
						namebook_category = VRVrcFileUtils.readByte(in,buffer);
					if(category>0 && namebook_category!=0) // 0 - unclassified
					{
						if(category!=namebook_category) // category matches exactly OK
						{	
							if(!VRPOIClassification.getClassification().isCategoryContainedWithin(namebook_category, category)) 
							{
								ok = false;
							}
						}
					}
				}
				
				if(ok)
				{
					String name = VRVrcFileUtils.readShortName(in,buffer);
					String name_flattened = (String)VRStringUtils.flattenString(name)[0];
					int proximity_ptr = 0;
					// Bit 4 adds a pointer to a separate proximity name, which is followed only
					// after the word checks pass.
					if( (features_mask&4) !=0)
						proximity_ptr = VRVrcFileUtils.readInt(in,buffer); // ptr to proximity
					if((features_mask&0x1000) !=0)
					{
						// The record's flag byte: 0x08 marks a system POI, as getSystemPoiFlag reads
						// it.
						boolean system_poi = (VRVrcFileUtils.readByte(in,buffer) & 0x08) != 0;
						// Same include_flags rule as in local mode, applied to the stored flag
						// byte.
						if ( ((include_flags&2)==0 && system_poi) || ((include_flags&1)==0 && !system_poi) )
						{
							ok = false;
						}
					}
					
					// desc is only reassigned when bit 0x100 is set; without that bit it stays
					// null for every record.
					if( (features_mask&0x100) !=0) // valid description
					{
						desc = VRVrcFileUtils.readShortString(in,buffer);
						desc_flattened = (String)VRStringUtils.flattenString(desc)[0];
					}
					
					// Check if all search strings are in the name or description
					long next_ptr = in.position();

					// With others null, no record can match.
					if(others != null)
					{
						for(int i=0;i<others.size();i++)
						{
							// Every other searched word must begin a whole word in the flattened
							// name or, failing that, in the description.
							VRWordSearch s = others.elementAt(i);
							String search_str = text.substring(s.my_start,s.my_start+s.my_length);
							
							boolean b = findAndBlank(name_flattened,search_str)!=null;
							if(b==false)
								b = findAndBlank(desc_flattened,search_str)!=null;
							
							if(!b)
							{
								ok = false;
								break;
							}
						}
					}
					else
						ok = false;
					
					
					if(ok)
					{
						proximity = null;
						proximity_flattened = null;
						if(proximity_ptr!=0)
						{
							in.position(proximity_ptr);
							proximity = VRVrcFileUtils.readShortName(in,buffer);
							proximity_flattened = (String)VRStringUtils.flattenString(proximity)[0];
						}						
	
						// With prox_text set, the record needs a non-empty proximity name
						// containing each of the first prox_word_count space-separated words of
						// prox_text; "near old mill" with a count of 2 checks "near" and "old".
						if(prox_text!=null)
						{						
							if(proximity_flattened!=null && proximity_flattened.length()>0)
							{
								int prox_max = prox_text.length();
								int prox_index = 0;
								
								for(int i=0;i<prox_word_count;i++)
								{
									int prox_start = prox_index;
									while(prox_index<prox_max)
									{
										if(prox_text.charAt(prox_index)==' ')
											break;
										prox_index++;
									}
									
									String word = prox_text.substring(prox_start,prox_index);
									ok = findAndBlank(proximity_flattened,word)!=null;	
									if(ok==false)
										break;
									// Steps over the space that ended the word.
									prox_index++;							
								}
							}
							else
								ok = false;
						}		
	
						if(ok)
						{
							VRUserMarkerPoint point = new VRUserMarkerPoint();						
							
							point.setData(name,proximity,lat,lon,lat_up,lon_right,namebook_category);				
							
							point.setDescription(desc);
							
							// Returns to the field after the description, since the proximity read
							// jumped elsewhere.
							in.position(next_ptr);
							
							if((features_mask&0x800)!=0)
								point.setPOIID(VRVrcFileUtils.readInt(in,buffer));
							
							if(ok && ((features_mask&0x40)!=0))
								point.setIconName((VRIcons.getIconName(VRVrcFileUtils.readInt(in,buffer))));
							
							// Bit 0x80 reads an icon name string that, when present, replaces any
							// name set from bit 0x40.
							if(ok && ((features_mask&0x80)!=0))
							{
								String s = VRVrcFileUtils.readIndexString(in,buffer);
								if(s!=null&&ok)
									point.setIconName(s);
							}
		
							if(ok && ((features_mask&0x200)!=0))
							{
								String s = VRVrcFileUtils.readShortString(in,buffer);
								if(s!=null)
									point.setLink(s);
							}							
		
							if(ok && ((features_mask&0x400)!=0))
							{
								// A create time of zero or less is not stored.
								int ct = VRVrcFileUtils.readInt(in,buffer);
								if(ct>0)
									point.setCreateTime(ct);
							}
			
							// Without a POI set, the point is marked as a gazetteer item.
							if (poi_set_id>=0)
								point.setPOISetId(poi_set_id);
							else
								point.setIsGazetteerItem();
							
							results.add(point);
							
							result++;
							// Stops as soon as the budget given by refineSearchInternal is
							// reached.
							if(result>=max_results)							
								break;
						}
					}
				}
			}		
		}
		
		return result;
	}
	
	// Tests if a marker matches the criteria.
	public static boolean checkMarkerMatch(VRMarker m, String text, VRRectangle area,int search_category,Vector<VRWordSearch> others, int include_flags)
	{
		// Applies the category, include_flags and other-word rules of local mode to one marker
		// already in memory. Unlike checkMatch, a classification must be above zero before it is
		// filtered.
		boolean ok = true;
		int namebook_category = m.getClassification();
		// Note: we don't take bounds into account here
		
		if(search_category>0 && namebook_category>0) // 0 - unclassified
		{
			// marker classification
			if(search_category!=namebook_category)
			{	
				if(!VRPOIClassification.getClassification().isCategoryContainedWithin(namebook_category, search_category))
					ok = false;
			}
		}
		
		if(((include_flags&2)==0 && m.getSystemPoiFlag()) || ((include_flags&1)==0 && m.getSystemPoiFlag()==false))
			ok = false;
		
		if(ok)
		{
			String mname = (String)VRStringUtils.flattenString(m.getName())[0];
			String mdesc = (String)VRStringUtils.flattenString(m.getDescription())[0];						
			
			for(int i=0;i<others.size();i++)
			{
				VRWordSearch s = others.elementAt(i);
				String search_str = text.substring(s.my_start,s.my_start+s.my_length);
				
				boolean b = findAndBlank(mname,search_str)!=null;
				if(b==false)
					b = findAndBlank(mdesc,search_str)!=null;
				
				if(!b)
				{
					ok = false;
					break;
				}
			}	
		}
		return ok;
	}
		
	/**
	 * Finds substr at the start of a word in str (position 0 or right after a space) and returns
	 * str with that whole word cut out. Returns null when str is null or no word begins with
	 * substr.
	 */
	private static String findAndBlank(String str, String substr)
	{		
		if(str==null)
			return null;
		
		// find nearest whole word
		int index = -1;
		// Example: in "abed bed" with "bed", index 1 is found first and rejected because 'a'
		// precedes it; the search then resumes from 2 and finds 5, which follows a space.
		for(;;)
		{	
			index++;
			index = str.indexOf(substr,index);
			// check not partial word
			if(index==0)
				break;
			else if(index>0 && str.charAt(index-1)==' ') 
				break;
			else if(index==-1)
			{
				return null;
			}
		}
		
		// blank searched for word
		int wordend = str.indexOf(' ',index);
		if(wordend==-1)
			wordend = str.length();
		
		str = str.substring(0,index) + str.substring(wordend,str.length());

		return str;
	}    
}
