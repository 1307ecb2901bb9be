# Stage 10: campaign 2, level 3.
# Format: see unnamed.MapLoader.
size 11 18
theme 16
gold 300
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
path 5 18 0 -4 5 0 0 -4 -4 0 0 -3
path 11 12 -1 0 0 -2 -4 0 0 -3
prop 0 9 50
prop 1 15 53
prop 7 16 59
prop 2 11 54
prop 7 11 55
wave 0 3 30
wave 1 3 24
wave 3 3 36
wave 4 2 24
wave 0 5 30
wave 1 5 24
wave 3 5 36
wave 4 2 24
wave 8 1 60
