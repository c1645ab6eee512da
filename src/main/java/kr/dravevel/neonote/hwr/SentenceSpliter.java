/*
 * Groups handwritten pen strokes into word- and line-level groups, and reports each group's stroke
 * IDs, starting point and slant angle. genSentences first walks the strokes in input order. It
 * folds each stroke into the running group while the pause is short and IsNextLine sees no line
 * break. It then lets each resulting group absorb neighbouring groups that IncludeCheck finds
 * close in space and agreeing in angle. MergePath grows a group in start-time order, and GetAngle
 * derives its slant from the group's left and right halves.
 */
package kr.dravevel.neonote.hwr;

import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;

public class SentenceSpliter
{


	//########  Sentence Spliter ########
	public static class StrokeDataOrg
	{
		public ArrayList<PointF> strokePoints = new ArrayList<PointF>();
		public long ID;
		public long startTime = 0;
		public long endTime = 0;
		/**
		 * Bounding box and mean point, both filled by SetWeightCenter from strokePoints.
		 */
		public RectF rectF = new RectF();
		public PointF ptCenter = new PointF(); //Weight Center
	}

 	public static class StrokeData
	{
		/**
		 * SetData assigns this by reference from the first StrokeDataOrg, so merges grow that
		 * caller's own point list; rectF and ptCenter are shared the same way.
		 */
		public ArrayList<PointF> strokePoints = new ArrayList<PointF>();
		/**
		 * IDs of every stroke merged into this group, kept in start-time order by MergePath.
		 */
		public ArrayList<Long> IDs = new ArrayList<Long>();
		public long startTime = 0;
		public long endTime = 0;
		public RectF rectF ;
		public PointF ptCenter;//Weight Center
		/**
		 * Slant in degrees from GetAngle, in (0, 360]; level left-to-right writing gives 360.
		 */
		public double angle = 0;
		/**
		 * Number of MergePath calls into this group; IsNextLine compares it with 5.
		 */
		public int mergeCount = 0;
		
		/**
		 * Set once this group has been absorbed by another in the second pass of genSentences,
		 * after which the group is skipped.
		 */
		public boolean mergedWord = false;
		public void SetData(StrokeDataOrg strokeDataOrg)
		{
			strokePoints = strokeDataOrg.strokePoints;
			IDs.add(strokeDataOrg.ID);
			startTime = strokeDataOrg.startTime;
			endTime = strokeDataOrg.endTime;
			rectF = strokeDataOrg.rectF;
			ptCenter = strokeDataOrg.ptCenter;
		}
	}
	public static class SentenceOutput
	{
		public PointF startPoint;
		/**
		 * Angle of the group as set before the second-pass merges, which do not recompute it.
		 */
		public double angle;
		public ArrayList<Long> IDs = new ArrayList<Long>();
	}
	
	public static ArrayList<SentenceOutput> genSentences(ArrayList<StrokeDataOrg> strokeDataOrgs, boolean multiMergeOn)
	{
		// Defaults: time-based line checks, a line-break pause of 1200 and a merge window of 3000
		// in the units of the stroke times, 25 degrees of angle tolerance and 30 percent width
		// tolerance.
		return genSentences(strokeDataOrgs, multiMergeOn, true, 1200, 3000, 25, 30);
	}
	public static ArrayList<SentenceOutput> genSentences(ArrayList<StrokeDataOrg> strokeDataOrgs, boolean multiMergeOn, boolean CheckByTimeOn, long nextLineTime, long NearMergeTime, float conditionAngle, float conditionWidth)
	{	
		ArrayList<SentenceOutput> sentenceOutputs = new ArrayList<SentenceOutput>();
		ArrayList<StrokeData> strokeOrgDatatt = new ArrayList<StrokeData>();
		ArrayList<StrokeData> strokeOrgData = new ArrayList<StrokeData>();
		ArrayList<StrokeData> strokeData = new ArrayList<StrokeData>();
		StrokeData strOld = new StrokeData();
		for(int i = 0 ; i < strokeDataOrgs.size(); i++)
		{
			StrokeData str = new StrokeData();		
			SetWeightCenter(strokeDataOrgs.get(i));
			str.SetData(strokeDataOrgs.get(i));
							
			if(i > 0)
			{	
				// The stroke joins the running group when it starts less than nextLineTime after
				// the group ends and IsNextLine finds no break; continue skips the reassignment
				// below, so strOld keeps holding the group.
				if(str.startTime - strOld.endTime < nextLineTime && IsNextLine(strOld, str, CheckByTimeOn, nextLineTime) == false && i != strokeDataOrgs.size() -1)
				{
					// keep accumulating into the current word
					MergePath(strOld, str);
					continue;
				}
				else
				{
					// The angle is fixed when a group closes, before the second pass compares
					// groups.
					GetAngle(strOld);
					strokeData.add(strOld);
				}
				
			}
			strOld = str;
						
		}
		
		// Flushes the last open group; with no input strokes nothing is added and the result is
		// empty.
		if(strokeDataOrgs.size() > 0)
		{
			GetAngle(strOld);
			strokeData.add(strOld);
		}
		
		int count = 0;
		for(int i = 0 ; i < strokeData.size(); i++)
		{
			if(strokeData.get(i).mergedWord == false)
			{
				strokeOrgData.add(strokeData.get(i));
				count++;
			}
			else
			{
				continue;
			}
			
			StrokeData strSource = strokeOrgData.get(count -1);
			if(multiMergeOn == true)
			{
				// Walks back over unmerged earlier groups, stopping at the first one that ended
				// more than NearMergeTime before the source starts or fails IncludeCheck, so only
				// an unbroken run of neighbours is absorbed.
				for(int j = i -1 ; j >= 0; j--)
				{
					if(strokeData.get(j).mergedWord  == false)
					{
						StrokeData strSearch = strokeData.get(j);
						
						if(strSearch.endTime + NearMergeTime < strSource.startTime )
							break;
						
						if(IncludeCheck(strSource, strSearch,conditionAngle,conditionWidth) == true)
						{
							MergePath(strSource, strSearch);
							strokeOrgData.set(count -1, strSource);
							strokeData.get(j).mergedWord = true;
						}
						else
						{
							break;
						}
						
					}
				}
				
				// Forward scan with the mirrored rule: stop at the first unmerged group that
				// starts more than NearMergeTime after the source's already widened end, or that
				// fails IncludeCheck.
				for(int j = i + 1 ; j < strokeData.size(); j++)
				{
					if(strokeData.get(j).mergedWord == false)
					{
						StrokeData strSearch = strokeData.get(j);
						
						if(strSearch.startTime > strSource.endTime + NearMergeTime )
							break;
						
						if(IncludeCheck(strSource, strSearch,conditionAngle,conditionWidth) == true)
						{
							MergePath(strSource, strSearch);
							strokeOrgData.set(count -1, strSource);
							strokeData.get(j).mergedWord = true;
						}
						else
						{
							break;
						}
					}
				}
			}
			else
			{
				
				// Without multiMergeOn, time is ignored and every other unmerged group is tested;
				// resetting j to -1 rescans from the start because the grown bounds may now reach
				// groups passed over earlier.
				for(int j = 0; j < strokeData.size(); j++)
				{
					StrokeData str = strokeOrgData.get(count -1);
					if(i != j && strokeData.get(j).mergedWord == false)
					{
						StrokeData strSearch = strokeData.get(j);
						if(IncludeCheck(str, strSearch,conditionAngle,conditionWidth) == true)
						{
							MergePath(str, strSearch);
							strokeOrgData.set(count -1, str);
							strokeData.get(j).mergedWord = true;
							// restart the search after a merge
							j = -1;
						}
					}
				}
								
							
			}
		}
		
		
		// Only groups never absorbed reach the output, in the order their first strokes appeared;
		// startPoint is the earliest-starting stroke's first point.
		for(StrokeData str : strokeOrgData)
		{
			SentenceOutput sentenceOutput = new SentenceOutput();
			sentenceOutput.IDs = str.IDs;
			sentenceOutput.angle = str.angle;
			sentenceOutput.startPoint = str.strokePoints.get(0);
			sentenceOutputs.add(sentenceOutput);			
		}
		
		return sentenceOutputs;
	}
	

   
	private static void SetWeightCenter(StrokeDataOrg strokeData)
	{
		// The 0 and 10000000 seeds give correct bounds only for coordinates inside that range.
		float maxX = 0;
		float minX = 10000000;
		float maxY = 0;
		float minY = 10000000;
	
		for(PointF pt : strokeData.strokePoints)
		{
			if(pt.x < minX)
				minX = pt.x;
			if(pt.x > maxX)
				maxX = pt.x;
		
			if(pt.y < minY)
				minY = pt.y;
			if(pt.y > maxY)
				maxY = pt.y;
		
			// Sums onto the current ptCenter, so it must start at zero, as it does in a new
			// StrokeDataOrg.
			strokeData.ptCenter.x += pt.x;
			strokeData.ptCenter.y += pt.y;
		}
		
		strokeData.rectF.left = minX;
		strokeData.rectF.top = minY;
		strokeData.rectF.right = maxX;
		strokeData.rectF.bottom = maxY;
		
		strokeData.ptCenter.x /= strokeData.strokePoints.size();
		strokeData.ptCenter.y /= strokeData.strokePoints.size();
		
	}
	
	private static void SetWeightCenter(StrokeData strokeData)
	{
		strokeData.ptCenter.set(0f, 0f);
		for(PointF pt : strokeData.strokePoints)
		{		
			strokeData.ptCenter.x += pt.x;
			strokeData.ptCenter.y += pt.y;
		}
		strokeData.ptCenter.x /= strokeData.strokePoints.size();
		strokeData.ptCenter.y /= strokeData.strokePoints.size();
		
	}
	
	private static boolean IsNextLine(StrokeData strOld, StrokeData str, boolean checkByTimeOn, long nextLineTime)
	{
		 GetAngle(strOld);
		 
		 // First case: the new stroke begins left of the group's first fifth and below its
		 // vertical middle. With checkByTimeOn false it breaks once the group has 5 merges;
		 // otherwise it breaks when the stroke starts more than nextLineTime after the group's
		 // first stroke.
		 if(str.strokePoints.get(0).x < strOld.rectF.left + strOld.rectF.width()/5  && str.strokePoints.get(0).y > strOld.rectF.top + strOld.rectF.height()/2)
		 {
			if(checkByTimeOn == false)
			{
				if(strOld.mergeCount >= 5)
					return true;
			}
			else
			{
				if(str.startTime - strOld.startTime > nextLineTime)
					return true;
			}
		}
		else if(str.strokePoints.get(0).y > strOld.rectF.bottom+ strOld.rectF.height())
		{
			// Second case, first point more than one group height below the bottom: the flag
			// selects the opposite test, true meaning merge count and false meaning elapsed time.
			if(checkByTimeOn == true)
			{
				if(strOld.mergeCount >= 5)
					return true;
			}
			else
			{
				if(str.startTime - strOld.startTime > nextLineTime)
					return true;
			}
		}
		return false;
	}
	
	/**
	 * Earlier-starting merges are prepended so points and IDs stay in start order; start and end
	 * times span both groups.
	 */
	private static void MergePath(StrokeData strSource, StrokeData strMerge)
	{
	
		strSource.endTime = Math.max(strSource.endTime, strMerge.endTime);
		// union changes the source rect in place, which is the rectF object of the group's first
		// original stroke.
		strSource.rectF.union(strMerge.rectF);
		strSource.mergeCount++;
		

		if(strSource.startTime < strMerge.startTime)
		{
			strSource.strokePoints.addAll(strMerge.strokePoints);
			strSource.IDs.addAll(strMerge.IDs);	
		}
		else
		{
			strSource.strokePoints.addAll(0,strMerge.strokePoints);
			strSource.IDs.addAll(0,strMerge.IDs);

		}
		strSource.startTime = Math.min(strSource.startTime, strMerge.startTime);
		// Recomputes the centre over all merged points, since IncludeCheck compares centres.
		SetWeightCenter(strSource);
	}
	
	private static void GetAngle(StrokeData str)
	{
		PointF pointLeft = new PointF(0f,0f);
		int countLeft = 0;
		PointF pointRight = new PointF(0f,0f);
		int countRight= 0;

		
		for(PointF pt : str.strokePoints)
		{
			// Points are split at the horizontal middle of the bounds; the line between the two
			// halves' mean points gives the slant.
			if(pt.x < str.rectF.left + str.rectF.width()/2)
			{
				pointLeft.x += pt.x;
				pointLeft.y += pt.y;
				
				countLeft++;
			}
			else
			{
				pointRight.x += pt.x;
				pointRight.y += pt.y;
				
				countRight++;
			}
		}
		
		// With all points on one side, as for a dot or a vertical stroke, the previous angle is
		// kept.
		if(countLeft == 0 || countRight == 0)
			return;
		
		pointLeft.x /= countLeft;
		pointLeft.y /= countLeft;
		
		pointRight.x /= countRight;
		pointRight.y /= countRight; 
		
		str.angle = (Math.atan2(pointLeft.y - pointRight.y, pointLeft.x - pointRight.x) * 180 / Math.PI);
		// Maps atan2's (-180, 180] to (0, 360] with y pointing down. A left mean of (0,10) and a
		// right mean of (10,0) give atan2 = 135, so 360 - 315 = 45 for a line rising to the right;
		// a level line gives 180, then 360.
		str.angle = 360 - (str.angle + 180)%360;
		
	}
	
	private static boolean IncludeCheck(StrokeData str, StrokeData strSearch, float conditionAngle, float conditionWidth)
	{

		// Horizontal reach is twice conditionWidth percent of the source width, and vertical slack
		// is conditionWidth percent of its height; with 30, a 100 by 40 group reaches 60 sideways
		// with 12 slack.
		float widthValue = str.rectF.width() * (2 * conditionWidth) / 100;
		float heightValue = str.rectF.height() * conditionWidth / 100;
		boolean isTrue = false;
		if(RectF.intersects(str.rectF, strSearch.rectF) || (Math.abs(strSearch.rectF.left - str.rectF.right) < widthValue &&  
				strSearch.rectF.bottom +heightValue >= str.rectF.top && strSearch.rectF.top -heightValue <= str.rectF.bottom) )
		{
			// Direction from the search centre toward the source centre, mapped like GetAngle, so
			// a group directly to the right of the source gives 360.
			float angleRec = (float)((Math.atan2(str.ptCenter.y - strSearch.ptCenter.y, str.ptCenter.x - strSearch.ptCenter.x) * 180 / Math.PI));
			angleRec = 360 - (angleRec + 180)%360;
			
			float valueAngle = (float) Math.abs(str.angle - strSearch.angle);
			float valueAngleCenterSource = (float) Math.abs(str.angle - angleRec);
			float valueAngleCenterSearch = (float) Math.abs(strSearch.angle - angleRec);
			
			// Each angle pair must differ by less than conditionAngle plus 10, or by more than 360
			// minus that to allow wrap-around; with 25 that is under 35 or over 325, so 350
			// against 10 passes.
			float angle = 10;
			isTrue = (valueAngle < conditionAngle + angle || valueAngle > 360 - (conditionAngle + angle)) && (valueAngleCenterSource < conditionAngle + angle || valueAngleCenterSource > 360 - (conditionAngle + angle)) && (valueAngleCenterSearch < conditionAngle + angle || valueAngleCenterSearch > 360 - (conditionAngle + angle));

		}
		
		return isTrue;
	}
	
	//########  Sentence Spliter ########

}
