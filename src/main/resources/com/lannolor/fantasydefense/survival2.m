# Survival map 2: played in the theme of the stage; the waves never end.
# Format: see unnamed.MapLoader.
size 11 18
theme 15
keep 3 7
midrow 9
row ###########
row ###########
row ###########
row ###########
row ###########
row ###########
row ###########
row ...........
row ...........
row ...........
row ...........
row ...........
row ...........
row ...........
row ...........
row ...........
row ...........
row ...........
path 2 18 0 -5 3 0 0 -3 3 0 0 -3
path 11 16 -3 0 0 -4 2 0 0 -2 -2 0 0 -3
prop 10 8 30
prop 10 8 50
prop 10 8 70
prop 4 16 33
prop 4 16 53
prop 4 16 73
prop 0 9 34
prop 0 9 54
prop 0 9 74
prop 9 17 38
prop 9 17 58
prop 9 17 78
